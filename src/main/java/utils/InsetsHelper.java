package utils;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public final class InsetsHelper
  {
    /**
     * Adds the window insets of the configured types to the view's own padding on the configured
     * sides, each time insets arrive. Sides are bits: left 1, top 2, right 4, bottom 8.
     */
    public static void apply(View view, Config config)
      {
        // Captured once, outside the listener, so each dispatch adds insets to the original
        // padding instead of piling onto the previous result.
        int left   = view.getPaddingLeft();
        int top    = view.getPaddingTop();
        int right  = view.getPaddingRight();
        int bottom = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) ->
          {
            Insets insets = windowInsets.getInsets(config.types);
            // For example, with sides 2, a top inset of 20 and an original top padding of 8, the
            // top padding becomes 28. Unselected sides keep their original padding.
            v.setPadding(left + ((config.sides & 1) != 0 ? insets.left : 0),
                         top + ((config.sides & 2) != 0 ? insets.top : 0),
                         right + ((config.sides & 4) != 0 ? insets.right : 0),
                         bottom + ((config.sides & 8) != 0 ? insets.bottom : 0));
            // Returning CONSUMED keeps these insets from reaching the view's children.
            return config.consume ? WindowInsetsCompat.CONSUMED : windowInsets;
          });
      }

    public static final class Config
      {
        private int     types;
        private int     sides;
        private boolean consume;

        public static final class Builder
          {
            /**
             * build returns this same instance, so setters called after build still change the
             * built config.
             */
            private final Config config = new Config();

            public Builder setTypes(int types)
              {
                config.types = types;
                return this;
              }

            public Builder setSides(int sides)
              {
                config.sides = sides;
                return this;
              }

            // Insets are always added as padding; this names it at the call site.
            public Builder asPadding()
              {
                return this;
              }

            public Builder setConsume(boolean consume)
              {
                config.consume = consume;
                return this;
              }

            public Config build()
              {
                return config;
              }
          }
      }
  }

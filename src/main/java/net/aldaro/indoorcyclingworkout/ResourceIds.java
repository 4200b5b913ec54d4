/*
 * Holds the styleable attribute tables for four custom views as static int arrays, plus index
 * constants naming positions in them. Each constant is an offset into its view's array, for
 * example NumberPicker_solidColor = 8 refers to NumberPicker[8]. The arrays are filled in a static
 * block when the class loads.
 */
package net.aldaro.indoorcyclingworkout;

public final class ResourceIds {

  /**
   * Each constant named View_attr must equal the position of that attribute's id in the View
   * array; adding or reordering an id means renumbering the constants after it.
   */
  public static final class Styleable {

    /**
     * Final but assigned only in the static block below, which runs once when the class is loaded.
     */
    public static final int[] LoadingImageView;
    public static final int[] NumberPicker;
    public static final int[] RideIndicatorView;
    public static final int[] WorkoutView;

    /**
     * LoadingImageView uses indexes 0 to 2 of its three-element array.
     */
    public static final int LoadingImageView_circleCrop = 0;
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_imageAspectRatioAdjust = 2;
    /**
     * NumberPicker indexes run 0 to 9 over its ten ids.
     */
    public static final int NumberPicker_internalLayout = 0;
    public static final int NumberPicker_internalMaxHeight = 1;
    public static final int NumberPicker_internalMaxWidth = 2;
    public static final int NumberPicker_internalMinHeight = 3;
    public static final int NumberPicker_internalMinWidth = 4;
    public static final int NumberPicker_selectionDivider = 5;
    public static final int NumberPicker_selectionDividerHeight = 6;
    public static final int NumberPicker_selectionDividersDistance = 7;
    public static final int NumberPicker_solidColor = 8;
    public static final int NumberPicker_virtualButtonPressedDrawable = 9;
    /**
     * RideIndicatorView and WorkoutView follow the same pattern, with three and seven entries.
     */
    public static final int RideIndicatorView_instantSecondaryLocation = 0;
    public static final int RideIndicatorView_showAverage = 1;
    public static final int RideIndicatorView_type = 2;
    public static final int WorkoutView_displayLabels = 0;
    public static final int WorkoutView_displayXAxis = 1;
    public static final int WorkoutView_displayYAxis = 2;
    public static final int WorkoutView_drawingStyle = 3;
    public static final int WorkoutView_horizontalScaleMode = 4;
    public static final int WorkoutView_interactive = 5;
    public static final int WorkoutView_verticalScaleMode = 6;

    static {
      // Within each array the ids are in ascending order, and the constants follow that order.
      LoadingImageView = new int[] {
        2130903040, 2130903046, 2130903047
      };
      NumberPicker = new int[] {
        2130903050, 2130903051, 2130903052, 2130903053,
        2130903054, 2130903056, 2130903057, 2130903058,
        2130903060, 2130903063
      };
      RideIndicatorView = new int[] {
        2130903048, 2130903059, 2130903061
      };
      WorkoutView = new int[] {
        2130903041, 2130903042, 2130903043, 2130903044, 2130903045,
        2130903049, 2130903062
      };
    }
  }
}

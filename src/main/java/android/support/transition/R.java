package android.support.transition;

public final class R {

   public static final class id {

      public static final int action_container = 2131296284;
      public static final int action_divider = 2131296286;
      public static final int action_image = 2131296288;
      public static final int action_text = 2131296295;
      public static final int actions = 2131296296;
      public static final int async = 2131296302;
      public static final int blocking = 2131296306;
      public static final int chronometer = 2131296367;
      public static final int forever = 2131296436;
      public static final int ghost_view = 2131296438;
      public static final int icon = 2131296444;
      public static final int icon_group = 2131296445;
      public static final int info = 2131296463;
      public static final int italic = 2131296465;
      public static final int line1 = 2131296482;
      public static final int line3 = 2131296483;
      public static final int normal = 2131296531;
      public static final int notification_background = 2131296532;
      public static final int notification_main_column = 2131296533;
      public static final int notification_main_column_container = 2131296534;
      public static final int parent_matrix = 2131296541;
      public static final int right_icon = 2131296560;
      public static final int right_side = 2131296561;
      public static final int save_image_matrix = 2131296584;
      public static final int save_non_transition_alpha = 2131296585;
      public static final int save_scale_type = 2131296586;
      public static final int tag_transition_group = 2131296642;
      public static final int text = 2131296646;
      public static final int text2 = 2131296648;
      public static final int time = 2131296676;
      public static final int title = 2131296678;
      public static final int transition_current_scene = 2131296688;
      public static final int transition_layout_save = 2131296689;
      public static final int transition_position = 2131296690;
      public static final int transition_scene_layoutid_cache = 2131296691;
      public static final int transition_transform = 2131296692;

   }

}

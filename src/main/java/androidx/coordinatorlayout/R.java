package androidx.coordinatorlayout;

public final class R {

    private R() {
    }

    public static final class attr {
        public static final int coordinatorLayoutStyle = 2130968900;
        public static final int keylines = 2130969179;
        public static final int layout_anchor = 2130969190;
        public static final int layout_anchorGravity = 2130969191;
        public static final int layout_behavior = 2130969192;
        public static final int layout_dodgeInsetEdges = 2130969241;
        public static final int layout_insetEdge = 2130969251;
        public static final int layout_keyline = 2130969252;
        public static final int statusBarBackground = 2130969599;

        private attr() {
        }
    }

    public static final class id {

        public static final int bottom = 2131296362;
        public static final int end = 2131296474;

        public static final int left = 2131296549;
        public static final int none = 2131296647;

        public static final int right = 2131296692;

        public static final int start = 2131296775;
        public static final int top = 2131296824;

        private id() {
        }
    }

    public static final class style {

        public static final int Widget_Support_CoordinatorLayout = 2131887190;

        private style() {
        }
    }

    public static final class styleable {
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] CoordinatorLayout = {2130969179, 2130969599};
        public static final int[] CoordinatorLayout_Layout = {16842931, 2130969190, 2130969191, 2130969192, 2130969241, 2130969251, 2130969252};

        private styleable() {
        }
    }
}

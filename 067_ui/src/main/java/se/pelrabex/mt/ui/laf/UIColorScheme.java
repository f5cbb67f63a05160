/*
 * Holds the application's Swing palette as public static final java.awt.Color fields with no
 * methods, so callers read the values directly and nothing is computed at run time. The first
 * groups build base colors from RGB triples, all fully opaque, and most later fields alias those
 * bases by reference. A role such as the iconify button resolves through a chain,
 * PELRABEX_WINDOW_ICONIFY_BUTTON to PELRABEX_WINDOW_HEADER to PELRABEX_MAIN_COLOR to
 * PELRABEX_ORANGE_MEDIUM, and all four names hold one instance. Color has no setters, so shared
 * instances cannot drift apart at run time; a role changes only by editing its source triple or
 * repointing its alias. Static fields initialize in text order, so an alias must stay below the
 * field it names, since reading a later field by simple name is a compile error.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.Color;

/**
 * UI color scheme to share between different static UI methods and classes.
 */
public class UIColorScheme {

    /**
     * Same RGB as PELRABEX_ORANGE_MEDIUM but a separate instance. equals() is true and == is
     * false, and editing one value never moves the other.
     */
    public static final Color BRAND_ORANGE = new Color(255, 147, 38);
    /**
     * The _80 and _60 variants are their own literal triples, not derived from the base, so
     * retuning BRAND_ORANGE leaves them unchanged; the same holds for every BRAND family below.
     */
    public static final Color BRAND_ORANGE_80 = new Color(255, 172, 87);
    public static final Color BRAND_ORANGE_60 = new Color(255, 193, 129);

    /**
     * Each component passed to this constructor must lie in 0 to 255, or it throws
     * IllegalArgumentException during class initialization, which then fails every later access to
     * the class.
     */
    public static final Color BRAND_GRAY = new Color(86, 86, 90);
    public static final Color BRAND_GRAY_80 = new Color(122, 120, 123);
    public static final Color BRAND_GRAY_60 = new Color(154, 154, 156);

    /**
     * Same RGB as DASHBOARD_DARK_TURQUOISE_HEADER and DASHBOARD_DARK_TURQUOISE_BORDER further
     * down, but those are separate instances and do not follow edits here.
     */
    public static final Color BRAND_TURQUOISE_DARK = new Color(0,121,129);
    public static final Color BRAND_TURQUOISE_DARK_80 = new Color(0, 146, 153);
    public static final Color BRAND_TURQUOISE_DARK_60 = new Color(44, 173, 178);

    /**
     * Same RGB as DASHBOARD_TURQUOISE_HEADER and DASHBOARD_TURQUOISE_BORDER, again as separate
     * instances, so compare such colors with equals, not ==.
     */
    public static final Color BRAND_TURQUOISE_MEDIUM = new Color(73, 173, 184);
    public static final Color BRAND_TURQUOISE_MEDIUM_80 = new Color(116, 189, 198);
    public static final Color BRAND_TURQUOISE_MEDIUM_60 = new Color(146, 206, 212);

    public static final Color BRAND_TURQUOISE_LIGHT = new Color(196, 225, 230);
    public static final Color BRAND_TURQUOISE_LIGHT_80 = new Color(208, 231, 235);
    public static final Color BRAND_TURQUOISE_LIGHT_60 = new Color(220, 237, 240);

    public static final Color BRAND_SAND_GRAY = new Color(229, 227, 221);
    public static final Color BRAND_SAND_GRAY_80 = new Color(245, 244, 242);
    public static final Color BRAND_SAND_GRAY_60 = new Color(249, 249, 248);

    public static final Color BRAND_YELLOW = new Color(243, 198, 64);
    public static final Color BRAND_YELLOW_80 = new Color(245, 209, 102);
    public static final Color BRAND_YELLOW_60 = new Color(248, 221, 140);

    public static final Color BRAND_RED = new Color(210, 89, 74);
    public static final Color BRAND_RED_80 = new Color(222, 121, 109);
    public static final Color BRAND_RED_60 = new Color(233, 155, 145);


    /**
     * No alias in this class points at PELRABEX_NEW_ORANGE; PELRABEX_MAIN_COLOR is driven by
     * PELRABEX_ORANGE_MEDIUM instead.
     */
    public static final Color PELRABEX_NEW_ORANGE = new Color(240,128,40);

    public static final Color PELRABEX_ORANGE_LIGHT = new Color(254,195,48);
    /**
     * Source of PELRABEX_MAIN_COLOR and MAIN_COLOR_MEDIUM. Through them it colors the window
     * header and border, the menu bar, selected tabs, popup borders and selected control points,
     * so changing these RGB values recolors all of them at once.
     */
    public static final Color PELRABEX_ORANGE_MEDIUM = new Color(255, 147, 38);
    /**
     * PELRABEX_ORANGE_LIGHT and PELRABEX_ORANGE_DARK reach callers again as MAIN_COLOR_LIGHT and
     * MAIN_COLOR_DARK, the same instances.
     */
    public static final Color PELRABEX_ORANGE_DARK = new Color(233,107,16);
    
    public static final Color PELRABEX_ORANGE_DESATURATED = new Color(233, 158, 100);
    /**
     * The three greens back SECONDARY_COLOR_LIGHT, _MEDIUM and _DARK, and the medium green is also
     * DASHBOARD_GREEN_BORDER.
     */
    public static final Color PELRABEX_GREEN_LIGHT = new Color(201, 211, 76);
    public static final Color PELRABEX_GREEN_MEDIUM = new Color(147, 159, 30);
    public static final Color PELRABEX_GREEN_DARK = new Color(57, 73, 0);

    /**
     * PELRABEX_GRAY_LIGHT and PELRABEX_GRAY_MEDIUM are the most shared instances here: light backs
     * table, tab, navigation header and tooltip backgrounds plus the inactive button border, while
     * medium backs most border colors, disabled text and the inactive window header.
     */
    public static final Color PELRABEX_GRAY_LIGHT = new Color(240, 240, 240);
    public static final Color PELRABEX_GRAY_MEDIUM = new Color(200, 200, 200);
    public static final Color PELRABEX_GRAY_MEDIUM_DARK = new Color(160, 160, 160);
    /**
     * Feeds PELRABEX_TEXT_COLOR and so nearly every foreground in tables, lists, trees, menus
     * and tabs.
     */
    public static final Color PELRABEX_GRAY_DARK = new Color(80, 80, 80);

    public static final Color PELRABEX_BLUE_LIGHT = new Color(92, 134, 164);
    public static final Color PELRABEX_BLUE_MEDIUM = new Color(66, 95, 118);

    /**
     * The purple pair feeds DASHBOARD_PURPLE_HEADER and DASHBOARD_PURPLE_BORDER.
     */
    public static final Color PELRABEX_PURPLE_LIGHT = new Color(161, 149, 176);
    public static final Color PELRABEX_PURPLE_MEDIUM = new Color(112, 103, 135);

    /**
     * PELRABEX_YELLOW is the hover color of the window iconify button.
     */
    public static final Color PELRABEX_YELLOW = new Color(255, 221, 0);

    public static final Color PELRABEX_RED = new Color(220, 50, 0);

    public static final Color PELRABEX_RED_LIGHT = new Color(255, 83, 64);


    // Colors used by default, usually just a duplicate of some of the above colors

    public static final Color PELRABEX_MAIN_COLOR = PELRABEX_ORANGE_MEDIUM;
    /**
     * PELRABEX_BORDER_COLOR, PELRABEX_TEXT_DISABLED_COLOR and PELRABEX_SELECTION_ACCENT all point
     * at PELRABEX_GRAY_MEDIUM, so to change only one role, repoint that alias rather than edit the
     * gray.
     */
    public static final Color PELRABEX_BORDER_COLOR = PELRABEX_GRAY_MEDIUM;
    public static final Color PELRABEX_BACKGROUND = Color.white;
    public static final Color PELRABEX_TEXT_COLOR = PELRABEX_GRAY_DARK;
    public static final Color PELRABEX_TEXT_DISABLED_COLOR = PELRABEX_GRAY_MEDIUM;
    /**
     * A fresh triple that, through aliases, is the selected background for navigation buttons,
     * tables, lists, trees, menus and menu items, and also the progress bar foreground.
     */
    public static final Color PELRABEX_SELECTION = new Color(228, 228, 228);
    public static final Color PELRABEX_SELECTION_ACCENT = PELRABEX_GRAY_MEDIUM;
    public static final Color PELRABEX_HEADER_COLOR = new Color(100,100,100);
    public static final Color PELRABEX_ITEM_HOVER = new Color(245,245,245);
    public static final Color PELRABEX_COMBOBOX_BORDER_COLOR = new Color(171,173,179);


    /**
     * The default button's border follows PELRABEX_MAIN_COLOR, so it changes whenever the main
     * orange does, while ordinary and inactive borders stay gray.
     */
    public static final Color PELRABEX_BUTTON_BORDER_COLOR = PELRABEX_GRAY_MEDIUM;
    public static final Color PELRABEX_BUTTON_DEFAULT_BUTTON_BORDER_COLOR = PELRABEX_MAIN_COLOR;
    public static final Color PELRABEX_BUTTON_BORDER_INACTIVE = PELRABEX_GRAY_LIGHT;

    /**
     * In the navigation group, only the selected stripe takes the main color; selected and hover
     * states otherwise reuse the shared selection and hover grays.
     */
    public static final Color PELRABEX_NAVIGATION_BUTTON = Color.white;
    public static final Color PELRABEX_NAVIGATION_HEADER = PELRABEX_GRAY_LIGHT;
    public static final Color PELRABEX_NAVIGATION_HEADER_BORDER_COLOR = PELRABEX_GRAY_MEDIUM;
    public static final Color PELRABEX_NAVIGATION_BUTTON_BORDER_COLOR = PELRABEX_GRAY_MEDIUM;
    public static final Color PELRABEX_NAVIGATION_SPLITPANE_BORDER_COLOR = PELRABEX_GRAY_MEDIUM;
    public static final Color PELRABEX_NAVIGATION_BUTTON_SELECTED = PELRABEX_SELECTION;
    public static final Color PELRABEX_NAVIGATION_BUTTON_SELECTED_STRIPE = PELRABEX_MAIN_COLOR;
    public static final Color PELRABEX_NAVIGATION_BUTTON_HOVER = PELRABEX_ITEM_HOVER;
    public static final Color PELRABEX_NAVIGATION_BUTTON_FONT = PELRABEX_TEXT_COLOR;
    public static final Color PELRABEX_NAVIGATION_BUTTON_SELECTED_FONT = PELRABEX_TEXT_COLOR;
    public static final Color PELRABEX_NAVIGATION_BUTTON_HOVER_FONT = PELRABEX_TEXT_COLOR;



    public static final Color PELRABEX_TABLE_HEADER = PELRABEX_GRAY_LIGHT;
    public static final Color PELRABEX_TABLE_HEADER_BORDER_COLOR = PELRABEX_GRAY_MEDIUM;

    /**
     * Table rows take white for the even background and a separate 240,240,240 instance for the
     * odd one, so the two backgrounds differ.
     */
    public static final Color TABLE_FOREGROUND = PELRABEX_TEXT_COLOR;
    public static final Color TABLE_EVEN_BACKGROUND = Color.white;
    /**
     * Same RGB as PELRABEX_GRAY_LIGHT but its own instance, so it does not follow edits to that
     * gray.
     */
    public static final Color TABLE_ODD_BACKGROUND = new Color(240, 240, 240);
    public static final Color TABLE_SELECTION_BACKGROUND = PELRABEX_SELECTION;
    public static final Color TABLE_SELECTION_FOREGROUND = PELRABEX_TEXT_COLOR;

    public static final Color PELRABEX_WINDOW_HEADER = PELRABEX_MAIN_COLOR;
    public static final Color PELRABEX_WINDOW_HEADER_INACTIVE = PELRABEX_GRAY_MEDIUM;
    public static final Color PELRABEX_WINDOW_ICONIFY_BUTTON = PELRABEX_WINDOW_HEADER;
    public static final Color PELRABEX_WINDOW_ICONIFY_INACTIVE = PELRABEX_WINDOW_HEADER_INACTIVE;
    /**
     * Each title bar button has its own hover color, this yellow and then fresh green and red
     * triples, while normal and inactive states all reuse the header colors.
     */
    public static final Color PELRABEX_WINDOW_ICONIFY_BUTTON_HOVER = PELRABEX_YELLOW;
    public static final Color PELRABEX_WINDOW_MIN_MAX_BUTTON = PELRABEX_WINDOW_HEADER;
    public static final Color PELRABEX_WINDOW_MIN_MAX_INACTIVE = PELRABEX_WINDOW_HEADER_INACTIVE;
    public static final Color PELRABEX_WINDOW_MIN_MAX_BUTTON_HOVER = new Color(128, 215, 101);
    public static final Color PELRABEX_WINDOW_CLOSE_BUTTON = PELRABEX_WINDOW_HEADER;
    public static final Color PELRABEX_WINDOW_CLOSE_INACTIVE = PELRABEX_WINDOW_HEADER_INACTIVE;
    public static final Color PELRABEX_WINDOW_CLOSE_BUTTON_HOVER = new Color(254, 69, 64);
    /**
     * The active border follows the header, but the inactive border below is a separate gray, not
     * PELRABEX_WINDOW_HEADER_INACTIVE.
     */
    public static final Color PELRABEX_WINDOW_BORDER = PELRABEX_WINDOW_HEADER;

    /**
     * Title text is white whether the window is active or not; only the header behind it switches
     * from the main orange to PELRABEX_GRAY_MEDIUM.
     */
    public static final Color PELRABEX_WINDOW_TITLE_COLOR = Color.white;
    public static final Color PELRABEX_WINDOW_TITLE_COLOR_INACTIVE = Color.white;

    public static final Color PELRABEX_WINDOW_BORDER_INACTIVE = new Color(170, 170, 170);

    /**
     * Selected tab text and the selected stripe both resolve to PELRABEX_ORANGE_MEDIUM.
     */
    public static final Color PELRABEX_TAB_TEXT_COLOR = PELRABEX_TEXT_COLOR;
    public static final Color PELRABEX_TAB_SELECTED_TEXT_COLOR = PELRABEX_MAIN_COLOR;
    /**
     * Hover stripe and hover background are both PELRABEX_BACKGROUND, so no stripe is visible on
     * hover. Only the selected stripe stands out.
     */
    public static final Color PELRABEX_TAB_HOVER_STRIPE_COLOR = PELRABEX_BACKGROUND;
    public static final Color PELRABEX_TAB_SELECTED_STRIPE_COLOR =  PELRABEX_MAIN_COLOR;
    /**
     * Unselected tabs sit on PELRABEX_GRAY_LIGHT, while selected and hovered tabs are white,
     * PELRABEX_BACKGROUND being Color.white.
     */
    public static final Color PELRABEX_TAB_BACKGROUND = PELRABEX_GRAY_LIGHT;
    public static final Color PELRABEX_TAB_SELECTED_BACKGROUND = Color.white;
    public static final Color PELRABEX_TAB_HOVER_BACKGROUND = PELRABEX_BACKGROUND;
    public static final Color PELRABEX_TAB_BORDER = PELRABEX_GRAY_MEDIUM;



    /**
     * These role names alias the orange and green families, so MAIN_COLOR_MEDIUM and
     * PELRABEX_MAIN_COLOR hold the same instance.
     */
    public static final Color MAIN_COLOR_LIGHT = PELRABEX_ORANGE_LIGHT;
    public static final Color MAIN_COLOR_MEDIUM = PELRABEX_ORANGE_MEDIUM;
    public static final Color MAIN_COLOR_DARK = PELRABEX_ORANGE_DARK;
    public static final Color SECONDARY_COLOR_LIGHT = PELRABEX_GREEN_LIGHT;
    public static final Color SECONDARY_COLOR_MEDIUM = PELRABEX_GREEN_MEDIUM;
    public static final Color SECONDARY_COLOR_DARK = PELRABEX_GREEN_DARK;


    public static final Color PELRABEX_POPUP_BACKGROUND = PELRABEX_BACKGROUND;
    public static final Color PELRABEX_POPUP_BORDER_COLOR = PELRABEX_MAIN_COLOR;

    /**
     * The progress bar's selection background is black, while its selection foreground is the dark
     * text gray, and its fill reuses PELRABEX_SELECTION.
     */
    public static final Color PELRABEX_PROGRESS_BAR_BACKGROUND = PELRABEX_BACKGROUND;
    public static final Color PELRABEX_PROGRESS_BAR_FOREGROUND = PELRABEX_SELECTION;
    public static final Color PELRABEX_PROGRESS_BAR_SELECTION_BACKGROUND = Color.black;
    public static final Color PELRABEX_PROGRESS_BAR_SELECTION_FOREGROUND = PELRABEX_TEXT_COLOR;
    public static final Color PELRABEX_PROGRESS_BAR_BORDER = PELRABEX_BORDER_COLOR;

    public static final Color PELRABEX_TOOLTIP_BACKGROUND = PELRABEX_GRAY_LIGHT;
    public static final Color PELRABEX_TOOLTIP_BORDER_COLOR = PELRABEX_GRAY_MEDIUM;
    public static final Color PELRABEX_TOOLBAR_BORDER_COLOR = PELRABEX_GRAY_MEDIUM;


    /**
     * Scroll pane, image list, text field and publish field borders all alias
     * PELRABEX_GRAY_MEDIUM, so they move together with the other gray borders.
     */
    public static final Color PELRABEX_SCROLL_PANE_BORDER_COLOR = PELRABEX_GRAY_MEDIUM;

    public static final Color PELRABEX_IMAGE_LIST_BORDER_COLOR = PELRABEX_GRAY_MEDIUM;

    public static final Color PELRABEX_MACOSX_TEXTFIELD_BORDER_COLOR = PELRABEX_GRAY_MEDIUM;

    public static final Color PELRABEX_PUBLISH_FIELD_BORDER_COLOR = PELRABEX_GRAY_MEDIUM;
    /**
     * Same RGB as PELRABEX_GRAY_LIGHT but its own instance.
     */
    public static final Color PELRABEX_PUBLISH_FIELD_BORDER_HOVER_COLOR = new Color(240,240,240);
    public static final Color PELRABEX_PUBLISH_FIELD_HEADER_BACKGROUND = Color.white;

    public static final Color PELRABEX_MODELING_VIEW_CONTROL_POINTS_BORDER_COLOR = PELRABEX_GRAY_MEDIUM;
    /**
     * A standalone light blue triple that is not tied to PELRABEX_BLUE_LIGHT or any other field.
     */
    public static final Color PELRABEX_MODELING_VIEW_LEAD_CONTROL_POINTS_BORDER_COLOR = new Color (143,207,241);
    public static final Color PELRABEX_MODELING_VIEW_CONTROL_POINTS_FILL = Color.white;
    /**
     * Uses MAIN_COLOR_MEDIUM rather than PELRABEX_MAIN_COLOR, but both resolve to
     * PELRABEX_ORANGE_MEDIUM, so either edit path recolors it.
     */
    public static final Color PELRABEX_MODELING_VIEW_CONTROL_POINTS_SELECTED_FILL = MAIN_COLOR_MEDIUM;

    public static final Color PELRABEX_MODELING_VIEW_LABEL_BORDER_COLOR = PELRABEX_GRAY_MEDIUM;



    public static final Color PELRABEX_MENU_BAR_BACKGROUND = PELRABEX_WINDOW_HEADER;
    public static final Color PELRABEX_MENU_BAR_BACKGROUND_INACTIVE = PELRABEX_WINDOW_HEADER_INACTIVE;
    /**
     * Menu bar hover is its own orange triple, so retuning PELRABEX_ORANGE_MEDIUM changes the bar
     * but leaves this hover value where it is.
     */
    public static final Color PELRABEX_MENU_BAR_BACKGROUND_HOVER =  new Color(255,162,68);
    public static final Color PELRABEX_MENU_BAR_BORDER_COLOR = PELRABEX_BORDER_COLOR;
    /**
     * Color.WHITE and Color.white are the same instance in java.awt.Color, so the mixed spelling
     * across this class makes no difference.
     */
    public static final Color PELRABEX_MENU_BAR_ITEM_FOREGROUND = Color.WHITE;
    public static final Color PELRABEX_MENU_BAR_ITEM_BACKGROUND_SELECTED = Color.WHITE;
    public static final Color PELRABEX_MENU_BAR_ITEM_FOREGROUND_SELECTED = PELRABEX_MAIN_COLOR;

    public static final Color PELRABEX_MENU_BACKGROUND = PELRABEX_BACKGROUND;
    public static final Color PELRABEX_MENU_FOREGROUND = PELRABEX_TEXT_COLOR;
    public static final Color PELRABEX_MENU_BACKGROUND_SELECTED = PELRABEX_SELECTION;
    /**
     * Resolves through PELRABEX_MENU_FOREGROUND to PELRABEX_TEXT_COLOR, so selected and unselected
     * menu text are the same gray.
     */
    public static final Color PELRABEX_MENU_FOREGROUND_SELECTED = PELRABEX_MENU_FOREGROUND;

    public static final Color PELRABEX_MENU_ITEM_BACKGROUND = PELRABEX_BACKGROUND;
    public static final Color PELRABEX_MENU_ITEM_FOREGROUND = PELRABEX_TEXT_COLOR;
    /**
     * Follows PELRABEX_MENU_BACKGROUND_SELECTED, which itself is PELRABEX_SELECTION, so menus and
     * menu items share one selected background.
     */
    public static final Color PELRABEX_MENU_ITEM_BACKGROUND_SELECTED =  PELRABEX_MENU_BACKGROUND_SELECTED;
    public static final Color PELRABEX_MENU_ITEM_FOREGROUND_SELECTED = PELRABEX_TEXT_COLOR;



    public static final Color LIST_FOREGROUND = PELRABEX_TEXT_COLOR;
    /**
     * Unlike the table pair, the even and odd list backgrounds are equal, both white.
     */
    public static final Color LIST_EVEN_BACKGROUND = Color.white;
    public static final Color LIST_ODD_BACKGROUND = Color.white;
    public static final Color LIST_SELECTION_BACKGROUND = PELRABEX_SELECTION;
    public static final Color LIST_SELECTION_FOREGROUND = PELRABEX_TEXT_COLOR;

    /**
     * Tree colors repeat the list pattern: dark text gray, white background, and
     * PELRABEX_SELECTION when selected.
     */
    public static final Color TREE_FOREGROUND = PELRABEX_TEXT_COLOR;
    public static final Color TREE_BACKGROUND = Color.white;
    public static final Color TREE_SELECTION_BACKGROUND = PELRABEX_SELECTION;
    public static final Color TREE_SELECTION_FOREGROUND = PELRABEX_TEXT_COLOR;

    /**
     * The default dashboard pair is the light and medium gray, the same instances as the table
     * header and its border.
     */
    public static final Color DASHBOARD_DEFAULT_HEADER = PELRABEX_GRAY_LIGHT;
    public static final Color DASHBOARD_DEFAULT_BORDER = PELRABEX_GRAY_MEDIUM;

    /**
     * The orange dashboard header is its own triple while its border aliases
     * PELRABEX_ORANGE_MEDIUM, so only the border follows the main orange.
     */
    public static final Color DASHBOARD_ORANGE_HEADER = new Color(243, 161, 52);
    public static final Color DASHBOARD_ORANGE_BORDER = PELRABEX_ORANGE_MEDIUM;
    public static final Color DASHBOARD_PURPLE_HEADER = PELRABEX_PURPLE_LIGHT;
    public static final Color DASHBOARD_PURPLE_BORDER = PELRABEX_PURPLE_MEDIUM;
    /**
     * Header and border hold equal RGB but separate instances, so equals is true, == is false, and
     * retuning one leaves the other unchanged.
     */
    public static final Color DASHBOARD_TURQUOISE_HEADER =  new Color(73, 173, 184);
    public static final Color DASHBOARD_TURQUOISE_BORDER =  new Color(73, 173, 184);
    public static final Color DASHBOARD_DARK_TURQUOISE_HEADER =  new Color(0, 121, 129);
    public static final Color DASHBOARD_DARK_TURQUOISE_BORDER =  new Color(0, 121, 129);
    /**
     * The green header is its own triple while the border aliases PELRABEX_GREEN_MEDIUM, the same
     * split as the orange pair.
     */
    public static final Color DASHBOARD_GREEN_HEADER = new Color(175,189,59);
    public static final Color DASHBOARD_GREEN_BORDER = PELRABEX_GREEN_MEDIUM;


}

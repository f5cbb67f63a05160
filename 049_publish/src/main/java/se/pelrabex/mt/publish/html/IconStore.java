/*
 * Loads HiDpiIcon images from class path folders under /resources/icons, with one folder per size
 * (tiny, small, medium and large), and supplies fixed lists of icon file names grouped by theme.
 * The four size getters all delegate to getIcon. getIcon adds a .png suffix where needed, builds
 * the resource path and returns null instead of throwing when the file is absent. The name lists
 * keep no state and are rebuilt on each call, and their entries carry extensions, so getIcon uses
 * them unchanged.
 */
package se.pelrabex.mt.publish.html;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Every member is static and the class keeps no state; resources are found through this class's
 * own class object, so the icons must be on the class path it sees.
 */
public class IconStore
{
  // <editor-fold defaultstate="collapsed" desc="icon methods (get)">
  public static HiDpiIcon getTinyIcon(String name)
  {
    return getIcon("tiny", name);
  }
  public static HiDpiIcon getSmallIcon(String name)
  {
    return getIcon("small", name);
  }
  public static HiDpiIcon getMediumIcon(String name)
  {
    return getIcon("medium", name);
  }
  public static HiDpiIcon getLargeIcon(String name)
  {
    return getIcon("large", name);
  }
  private static HiDpiIcon getIcon(String size, String name)
  {
    // The check looks for any dot, not for a .png ending: "home" becomes "home.png", but "my.icon"
    // is left as it is and must exist under that exact name.
    if (name.contains(".") == false)
      name = String.format("%s.png", name);

    // The leading slash makes getResource search from the class path root instead of this class's
    // package; for example, size "small" and name "home.png" give /resources/icons/small/home.png.
    String path = String.format("/resources/icons/%s/%s", size, name);
    URL url = IconStore.class.getResource(path);
    // A missing resource is logged at SEVERE and reported as null instead of an exception, so a
    // wrong name does not stop the caller but yields a null icon.
    if ( url == null )
    {
      Logger.getLogger(IconStore.class.getName()).log(Level.SEVERE, "Icon not found: " + path);
      return null;
    }
    return new HiDpiIcon(url);
  }
  // </editor-fold>
  // <editor-fold defaultstate="collapsed" desc="icons methods (list)">
  public static List<String> getBreakdownIconNames()
  {
    // The list keeps the written order, including names that appear more than once, so callers
    // that need distinct entries must drop repeats themselves.
    final String[] names = {
      "nav_down_red.png",
      "arrow_down_red.png",
      "arrow_down_blue.png",
      "sort_down.png",
      "view.png",
      "nav_down_blue.png",
      "down_plus.png",
      "sort_down1.png",
      "nav_down_red.png",
      "arrow_down_green.png",
      "navigate_close.png",
      "navigate_close1.png",
      "view_2.png",
      "arrow2_down_red.png",
      "nav_down_yellow.png",
      "nav_down_green.png",
      "nav_down_green1.png",
      "navigate_close1",
      "breakdown.png",
    };
    // Arrays.asList gives a fixed-size list backed by this array: set works, but add or remove
    // throws UnsupportedOperationException. The array is built anew on each call, so changes never
    // reach other callers, and the same holds for every list method below.
    return Arrays.asList(names);
  }
  public static List<String> getHomeIconNames()
  {
    final String[] names = {
      "earth.png",
      "environment.png",
      "factory.png",
      "factory_2.png",
      "home.png",
      "home_2.png",
      "hospital.png",
      "hospital_2.png",
      "house.png",
      "house_2.png",
      "office_building.png",
      "office_building_2.png",
      "school.png",
      "school_2.png",
    };
    return Arrays.asList(names);
  }
  public static List<String> getInformationIconNames()
  {
    final String[] names = {
      "scroll_information.png", 
      "document_plain_red.png",
      "symbol_exclamationmark.png",
      "document_notebook.png",
      "document_information.png", 
      "scroll.png",
      "information.png",
      "text.png",
      "paperclip.png",
      "document_text.png",
      "notebook.png",
      "view.png",

      "document_plain_blue.png",
      "document1.png",
      "document_plain_yellow.png",
      "scroll.png",
      "note.png",
      "document.png",
      "document_text.png",
      "about.png",
      "document_view.png",
      "about.png",
      "scroll2.png",
      "view_2.png",
      "document2.png",
      "information2.png",
      "text_binary.png",
      "notebook.png",
      "document_info.png",
      "document_plain_green.png",
      "add2.png",
      "document_plain.png",
      "notebook2.png",
      "add.png",
      "document_dirty.png",
      "note_plain.png",
      "symbol_sum.png",
      "text_sum.png",
      "text_formula.png",
      "pencil.png",
    };
    return Arrays.asList(names);
  }
  public static List<String> getLayerIconNames()
  {
    final String[] names = {
      "back.png",
      "eye_2.png",
      "funnel.png",
      "front_2.png",
      "element_copy_2.png",
      "front.png",
      "element_copy.png",
      "funnel_2.png",
      "back_2.png",
      "eye.png",
      "layers.png",
    };
    return Arrays.asList(names);
  }
  public static List<String> getMailIconNames()
  {
    final String[] names = {
      "mail.png",
      "mailbox_full.png",
      "mail_2.png",
      "mail_sealed.png",
      "lightbulb.png",
      "mail_3.png",
      "airmail_closed.png",
      "hand_thumb_down.png",
      "hand_thumb_up.png",
      "airmail.png",
      "mailbox_full_2.png",
      "mail_4.png",
      "lightbulb_on.png",
      "mail_open.png",
    };
    return Arrays.asList(names);
  }
  public static List<String> getPanelsIconNames()
  {
    final String[] names = {
      "window_split_ver.png",
      "window_2.png",
      "window_split_ver_2.png",
      "window.png",
      "window_split_hor.png",
      "window_sidebar_2.png",
      "window_split_hor_2.png",
      "window_sidebar.png",
    };
    return Arrays.asList(names);
  }
  public static List<String> getPrintIconNames()
  {
    // These same six printer names also end the PDF and document lists.
    final String[] names = {
      "printer_2.png",
      "printer_3.png",
      "printer_4.png",
      "printer_5.png",
      "printer_6.png",
      "printer.png",
    };
    return Arrays.asList(names);
  }
  public static List<String> getZoomIconNames()
  {
    final String[] names = {
      "window_view.png",
      "view.png",
      "view_2.png",
      "document_view.png",
      "view_add.png", 
      "zoom_in.png", 
      "zoom_in_2.png", 
      "view_add_2.png",
    };
    return Arrays.asList(names);
  }
  public static List<String> getPdfIconNames()
  {
    // Matches getDocIconNames except for the first entry, pdf.png here and word.png there.
    final String[] names = {
      "pdf.png",
      "document.png",
      "document1.png",
      "document2.png",
      "printer_2.png",
      "printer_3.png",
      "printer_4.png",
      "printer_5.png",
      "printer_6.png",
      "printer.png",
    };
    return Arrays.asList(names);
  }
  public static List<String> getDocIconNames()
  {
    final String[] names = {
      "word.png",
      "document.png",
      "document1.png",
      "document2.png",
      "printer_2.png",
      "printer_3.png",
      "printer_4.png",
      "printer_5.png",
      "printer_6.png",
      "printer.png",
    };
    return Arrays.asList(names);
  }
  // </editor-fold>
}

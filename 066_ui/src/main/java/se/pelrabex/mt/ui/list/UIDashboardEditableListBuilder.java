package se.pelrabex.mt.ui.list;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.internal.UIBabel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * This builder class defines a dashboard with a clickable list 
 * of elements that also can be added and removed.
 */
public class UIDashboardEditableListBuilder<T> {
  
  /** The initial list of elements. */
  private List<T> initial;
  /** The add function. When adding a new element this function will be called. */
  private Function<String, CompletableFuture<T>> adder;
  /** The remove function. When removing an element this function will be called. */
  private Function<T, CompletableFuture<Boolean>> remover;
  /** The stringer function is responsible of extracting a title String for each content element. */
  private Function<T, String> stringer;
  /** The workflow stringer function purpose is to display an extra data line for an element. */
  private Function<T, String> workflowStringer;
  /** The tooltipper is a function creating a tooltip for an element. */
  private Function<T, String> tooltipper;
  /** The iconer is a function that retrieves the {@link Icon} for a content element. */
  private Function<T, Icon> iconer;
  /** The iconer is an {@link Optional} function that retrieves the {@link Icon} 
   * to display on the right side of the renderer cell. Empty represents no icon. */
  private Optional<Function<T, Icon>> rightIconer = Optional.empty();
  /** The comparator to sort elements. If null, the insertion order is kept. */
  private Comparator<T> comparator;
  /** The default action to execute on a content element. Can be null. */
  private Consumer<T> action;
  /** The text for the default action label button. */
  private String lblActionText;
  /** Whether the adder function takes a String as input. */
  private boolean adderWantsString;
  /** Whether the adder function returns the added element. */
  private boolean adderReturnsResult = true;
  
  /**
   * Only reachable through listOf. The action label starts as the localized default until
   * setLblActionText replaces it.
   */
  private UIDashboardEditableListBuilder(List<T> initial) {
    lblActionText = UIBabel.getInstance().getString("UIDashboardEditableList.open");
    this.initial = initial;
  }
  
  /**
   * Fills defaults for every unset text function, so the list can call them without null checks.
   * Iconer, comparator, action and remover stay null when unset. Without an adder,
   * adderWantsString is passed as false whatever its stored value.
   */
  public UIDashboardEditableList<T> build() {
    if (initial == null) {
      initial = new ArrayList<T>();
    }
    if (stringer == null) {
      stringer = Object::toString;
    }
    if (workflowStringer == null) {
      workflowStringer = t -> "";
    }
    if (tooltipper == null) {
      tooltipper = t -> "";
    }
    HiDpiIcon icon;
    try {
      // new URL throws MalformedURLException when no handler is registered for the "icon" scheme.
      // The remove icon then falls back to a classpath resource.
      icon = new HiDpiIcon(new URL("icon:t16/color1=white&color2=white/garbage_can.png"));
    } catch (MalformedURLException ex) {
      icon = new HiDpiIcon(getClass().getResource("/icons/tiny/cancel.png"));
    }

    return new UIDashboardEditableList<T>(initial, comparator, adder, remover, action, stringer, 
        workflowStringer, iconer, rightIconer, tooltipper, icon,
        adder == null ? false : adderWantsString, adderReturnsResult, 
        lblActionText);
  }

  /**
   * An addition function that creates an element without needing an input text.
   */
  public UIDashboardEditableListBuilder<T> setAddFunction(Supplier<CompletableFuture<T>> adder) {
    // The input text is ignored and adderWantsString is cleared, so the element comes only from
    // the supplier.
    this.adder = str -> adder.get();
    this.adderWantsString = false;
    return this;
  }
  /**
   * An addition function that consumes an input text without returning the added element.
   */
  @SuppressWarnings("unchecked")
  public UIDashboardEditableListBuilder<T> setNoAutoAddFunction(Consumer<String> adder) {
    // The future completes with a bare Object cast through erasure, not a real T.
    // adderReturnsResult is cleared to flag that the completed value is no element.
    this.adder = str -> {
      adder.accept(str);
      return CompletableFuture.completedFuture((T) new Object());
    };
    this.adderWantsString = true;
    this.adderReturnsResult = false;
    return this;
  }
  /**
   * A synchronous version of the addition function where an element gets added
   * without needing an input text.
   */
  public UIDashboardEditableListBuilder<T> setSyncAddFunction(Supplier<T> adder) {
    // The supplier runs on the calling thread when the adder is invoked. An exception from it
    // propagates out of the call rather than failing the returned future.
    this.adder = str -> CompletableFuture.completedFuture(adder.get());
    this.adderWantsString = false;
    return this;
  }
  /**
   * A synchronous version of the addition function where an element gets added
   * by using an input text.
   */
  public UIDashboardEditableListBuilder<T> setSyncAddFunction(Function<String, T> adder) {
    // Runs synchronously on the calling thread. An exception from the function is thrown from the
    // call, not carried by the future.
    this.adder = str -> CompletableFuture.completedFuture(adder.apply(str));
    this.adderWantsString = true;
    return this;
  }
  /**
   * Sets a synchronous remove function for an item in the content list.
   */
  public UIDashboardEditableListBuilder<T> setSyncRemoveFunction(Function<T, Boolean> remover) {
    // The remover runs at call time. A thrown exception escapes directly instead of completing the
    // future exceptionally.
    this.remover = t -> CompletableFuture.completedFuture(remover.apply(t));
    return this;
  }
  /**
   * Sets the addition function for an item in the content list.
   * 
   * <p>The input parameter of the function represents the user input text and generates
   * a specific content element.
   */
  public UIDashboardEditableListBuilder<T> setAddFunction(Function<String, CompletableFuture<T>> adder) {
    this.adder = adder;
    this.adderWantsString = true;
    return this;
  }
  /**
   * Sets the remove function for an item in the content list.
   */
  public UIDashboardEditableListBuilder<T> setRemoveFunction(Function<T, CompletableFuture<Boolean>> remover) {
    this.remover = remover;
    return this;
  }

  /**
   * Null keeps insertion order. Otherwise every added element is placed in sorted position.
   */
  public UIDashboardEditableListBuilder<T> setComparator(Comparator<T> comparator) {
    this.comparator = comparator;
    return this;
  }
  
  public UIDashboardEditableListBuilder<T> setOnActionFunction(Consumer<T> action) {
    this.action = action;
    return this;
  }
  
  /**
   * Overrides the localized label set in the constructor.
   */
  public UIDashboardEditableListBuilder<T> setLblActionText(String buttonText) {
    this.lblActionText = buttonText;
    return this;
  }
  
  public UIDashboardEditableListBuilder<T> setElementPainter(Function<T, String> stringer) {
    this.stringer = stringer;
    return this;
  }

  public UIDashboardEditableListBuilder<T> setWorkflowStringer(Function<T, String> workflowStringer) {
    this.workflowStringer = workflowStringer;
    return this;
  }

  public UIDashboardEditableListBuilder<T> setTooltipFunction(Function<T, String> tooltipper) {
    this.tooltipper = tooltipper;
    return this;
  }
  
  public UIDashboardEditableListBuilder<T> setIconFunction(Function<T, Icon> iconer) {
    this.iconer = iconer;
    return this;
  }
  
  public UIDashboardEditableListBuilder<T> setRightIconFunction(Function<T, Icon> iconer) {
    // Passing null resets this to empty, so no right icon is shown.
    this.rightIconer = Optional.ofNullable(iconer);
    return this;
  }
  
  /**
   * Creates a Builder instance.
   * 
   * @param <U> the type of the objects
   * @param initialList the list containing the content elements of the list
   * @return the builder instance
   */
  public static <U> UIDashboardEditableListBuilder<U> listOf(List<U> initialList) {
    return new UIDashboardEditableListBuilder<U>(initialList);
  }
  
  /** Test class. */
  private static class Country {
    
    private final String name;
    
    public Country(String name) {
      this.name = name;
    }
    
    public String getName() {
      return name;
    }
    
    public String toString() {
      return name;
    }    
  }

  /** DEBUG main method. */
  public static void main(String[] args) {
    UISwingUtils.initLAF(false);    

    SwingUtilities.invokeLater(() -> {
      // The empty name exercises the renderer's blank-title handling. The elements are added one
      // by one into the list's own model, so the fixed-size list is not modified.
      List<Country> initial = Arrays.asList(
          new Country(""),
          new Country("Denmark is not a country with a long name"), 
          new Country("Germany"), 
          new Country("Russia"), 
          new Country("Saudi Arabia"),
          new Country("Croatia"));
      // Only six elements. A seventh add makes next() throw inside supplyAsync, so that future
      // completes exceptionally.
      Iterator<Country> addings = Arrays.asList(
          new Country("Sweden"), 
          new Country("UK"), 
          new Country("Norway"), 
          new Country("USA"), 
          new Country("China"),
          new Country("Kenya")).iterator();
      
      JFrame frame = new JFrame();
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.setLayout(new MigLayout("fill", "[]10[]", "[]10[]10[]"));
      frame.getContentPane().setBackground(Color.WHITE);
      
      UIDashboardEditableList<Country> list5 = UIDashboardEditableListBuilder.listOf(initial)
          .setAddFunction(str -> CompletableFuture.supplyAsync(() -> addings.next()))
          .setRemoveFunction(c -> CompletableFuture.supplyAsync(() -> true))
          .setOnActionFunction(c -> System.out.println(c))
          .setElementPainter(country -> country.getName())
          .build();
      Color base = new Color(147, 159,  30);
      Color light = new Color(177, 189,  59);
      Color lighter = new Color(213, 225, 103);
      Color dark  = new Color(112, 123,   5);
      Color darker = new Color( 74,  81,  0);
      list5.setColorMap(area -> {
        switch(area) {
        case SCROLL_THUMB: return darker;
        
        case EVEN_ROW_BG: return base;
        case ODD_ROW_BG : return base;
        case SELECTED_ROW_BG: return dark;
        case HOVER_ROW_BG: return lighter;
        
        // Both row parities share white text.
        case EVEN_ROW_FG: case ODD_ROW_FG: return Color.WHITE;
        case HOVER_ROW_FG: return darker;
        case SELECTED_ROW_FG: return Color.WHITE;
        
        case BASE_BG: return base;
        case TITLE_BG: return light;
        case TITLE_FG: return Color.WHITE;
        case ACTION_BG: return light;
        case ACTION_FG: return Color.WHITE;
        
        case ADD_BG: return dark;
        case ADD_FG: return Color.WHITE;
        case REMOVE_BG: return dark;
        
        case INPUT_BORDER: return light;
        case DISABLED_TEXT_FG: return UIColorScheme.PELRABEX_GRAY_MEDIUM;
        // Areas not named above fall back to medium gray.
        default: return UIColorScheme.PELRABEX_GRAY_MEDIUM;
        }
      });
      list5.setTitle("Mostly european");
      list5.setAddText("L\u00e4gg till+");
      list5.addAction(countries -> {
        countries.forEach(country -> {
          list5.addAction(() -> System.out.println("Extra action: " + country.getName()), country.getName());
        });
      }, "open");
      frame.add(list5, "cell 1 2, grow");
      
      frame.pack();
      frame.setLocationRelativeTo(null);
      frame.setVisible(true);
    });
  }   
}

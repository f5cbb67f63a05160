package galvovan.gui;

import javax.swing.JFrame;

/**
 * The main window of the full modelling shell. Notifications keep a wider margin inside it.
 */
public class MainFrame extends JFrame {
}

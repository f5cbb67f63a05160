/*
 * Lists the relations of one symbol, grouped under relation names. The constructor splits the
 * given edges into those leaving the symbol and all the others. It files each neighbour symbol
 * under the edge type's forward or reverse name, removes repeats, and sorts. It then builds a row
 * for each heading and for each symbol. An empty edge list shows a single message instead.
 */
package se.pelrabex.mt.drawingboard;

import galvovan.language.Babel;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;

import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.mt.gui._DrawableIcon;
import se.pelrabex.mt.server.Pair;
import se.pelrabex.mt.ui.dialog.UIPopup;

public class RelationsPopup extends UIPopup {

    /**
     * Every symbol label added to the popup, in the order created.
     */
    private final List<JLabel> labels = new ArrayList<>();

    private JLabel lblEmpty;
    
    /**
     * data holds the edges and a map from symbol ID to symbol header; symbolID is the symbol whose
     * relations are shown.
     */
    public RelationsPopup(Pair<List<MTEdgeHeader>, Map<Long, MTSymbolHeader>> data, long symbolID) {
        super(false, true);
        initComponents();
        
        if (data.getFirst().isEmpty()) {
             // Shows the empty message and skips all the grouping below.
             initEmptyFields();
             return; 
        }
        
        List<MTEdgeHeader> allRelations = data.getFirst();
        Map<Long, MTSymbolHeader> symbolMap = data.getSecond();

        List<MTEdgeHeader> inputs = new ArrayList<>();
        List<MTEdgeHeader> outputs = new ArrayList<>();

        allRelations.stream().forEach(edge -> {
             // An edge starting at symbolID is outgoing; every other edge is treated as incoming.
             if (edge.getFromSymbolID() == symbolID) outputs.add(edge);
             else inputs.add(edge);
        });

        // TreeMap keeps the headings in natural string order, which is case-sensitive.
        Map<String, List<MTSymbolHeader>> map = new TreeMap<>();

        // Incoming edges go under the reverse name with their source symbol; outgoing ones use the
        // forward name and their target. Example: for an edge from A to B typed "uses"/"used by",
        // B's popup lists A under "used by" and A's lists B under "uses".
        inputs.stream().forEach(edge -> {
            String title = edge.getType().getReverseName();
            MTSymbolHeader symbol = symbolMap.get(edge.getFromSymbolID());

            List<MTSymbolHeader> list = map.get(title);
            if (list == null) {
                list = new ArrayList<>();
                map.put(title, list);
            }

            // A symbol reached by several edges under the same heading appears once, judged by
            // equals.
            if (!list.contains(symbol)) list.add(symbol);
        });

        outputs.stream().forEach(edge -> {
            String title = edge.getType().getForwardName();
            MTSymbolHeader symbol = symbolMap.get(edge.getToSymbolID());

            List<MTSymbolHeader> list = map.get(title);
            if (list == null) {
                list = new ArrayList<>();
                map.put(title, list);
            }

            if (!list.contains(symbol)) list.add(symbol);
        });

        // Symbols under each heading are sorted by title, ignoring case.
        map.values().stream().forEach(list -> Collections.sort(list, (o1, o2) -> o1.getTitle().compareToIgnoreCase(o2.getTitle())));

        addRelationsToTab(map);

        // The rows were added after pack ran in initComponents, so the layout is redone here.
        revalidate();
    }

    /**
     * For each heading, adds a heading row and then one indented row per symbol, each followed by
     * a 3-pixel gap. The stream passes one entry at a time through map and then forEach, so each
     * 5-pixel gap lands right after its own group.
     */
    private void addRelationsToTab(Map<String, List<MTSymbolHeader>> map) {
                 
        map.entrySet().stream()
                .map(entry -> {
                    JLabel inputLabel = new JLabel(entry.getKey());
                    Box box = new Box(BoxLayout.X_AXIS);
                    box.add(inputLabel);
                    box.add(Box.createHorizontalGlue());
                    RelationsPopup.this.add(box);
                    RelationsPopup.this.add(Box.createVerticalStrut(3));
                    
                    for (MTSymbolHeader symbol : entry.getValue()) {
                        
                        // The label shows the title with a trailing space and a 16-pixel icon
                        // drawn from the symbol's variant.
                        JLabel label = new JLabel(symbol.getTitle()+" ");
                        RelationsPopup.this.labels.add(label);
                        label.setIcon(new _DrawableIcon(symbol.getVariant(), 16));
                        label.setVerticalTextPosition(JLabel.BOTTOM);
                        label.setIconTextGap(3);
                        
                        box = new Box(BoxLayout.X_AXIS);
                        box.add(Box.createHorizontalStrut(5));
                        box.add(label);
                        box.add(Box.createHorizontalGlue());
                        RelationsPopup.this.add(box);
                        RelationsPopup.this.add(Box.createVerticalStrut(3));
                    }
                    
                    return entry;
                })
                .forEach(item -> RelationsPopup.this.add(Box.createVerticalStrut(5)));
    }

    private void initComponents() {
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // The vertical BoxLayout stacks the rows added later from top to bottom.
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));

        pack();
    }
    
    @Override
    protected void onConfirm() {
    }

    protected void onCancel() {
    }

    protected void onHide() {
    }
    
    private void initEmptyFields() {
        this.lblEmpty = new JLabel();
        this.lblEmpty.setText(Babel.getInstance().getLanguageBundle().getString("DrawingBoard.relations.empty"));
        this.add(this.lblEmpty);
        // The empty view gets a fixed preferred size of 400 by 100 pixels.
        this.setPreferredSize(new Dimension(400, 100));
    }
    
}

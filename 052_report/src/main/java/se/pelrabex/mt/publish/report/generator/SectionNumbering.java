/*
 * Tracks a position in nested sections and formats it as a dotted number such as 1.2. Calls to
 * enter and exit must be paired. Between them the stack holds one sibling counter per open level,
 * plus the child counter of the innermost section.
 */
package se.pelrabex.mt.publish.report.generator;

import java.util.Stack;

public class SectionNumbering {
    
    private int level = 0;
    
    private Stack<Integer> childCount = new Stack<>();

    public SectionNumbering() {
        childCount.push(0);
    }
    
    public void enter() {
        ++this.level;
        // Counts the new section among its siblings, then opens a zero counter for its children.
        // From [0], enter gives [1,0] and numbering 1; a nested enter gives [1,1,0] and 1.1.
        this.childCount.push(this.childCount.pop() + 1);
        this.childCount.push(0);
    }
    
    public void exit() {
        --this.level;
        this.childCount.pop();
    }
    
    public int getLevel() {
        return this.level;
    }
    
    public boolean isRoot() {
        return this.level == 0;
    }
    
    /**
     * The top counter counts children, so it is left out, and at the root the result is empty.
     */
    public String getNumbering() {
        StringBuilder builder = new StringBuilder();
        if (childCount.size() > 1) {
            boolean virgin = true;
            for (int i = 0; i < childCount.size() - 1; ++i) {
                if (!virgin) {
                    builder.append(".");
                }
                virgin = false;
                builder.append(childCount.get(i));
            }
        }
        return builder.toString();
    }
}

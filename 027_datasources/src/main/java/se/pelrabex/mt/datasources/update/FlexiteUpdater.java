/*
 * Deletes duplicate rows from the flow_rule table, where two rules count as duplicates when they
 * link the same source and destination activity. removeDuplicateFlowRules first loads the flow
 * rule ids referenced from flow_rule_custom. It then groups every flow rule id by its source and
 * destination pair through FlowRuleID, keeps one id per group and deletes the others in one
 * statement built by idList. The stat and rs fields are reused by each query within one call.
 */
package se.pelrabex.mt.datasources.update;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FlexiteUpdater {

    private Connection connection;
    private UpdateProgressBar progressBar;
    private Statement stat;
    private ResultSet rs;

    public FlexiteUpdater(Connection connection, UpdateProgressBar progressBar) {
        this.connection = connection;
        this.progressBar = progressBar;
    }
    
    public void removeDuplicateFlowRules() throws Exception {
        progressBar.setProgressText("Updating flow rules...");
        stat = connection.createStatement();
        try {
        // add all Flow rule IDs that are referenced in the flow_rule_custom
        // table as foreign keys to a Set for easy look up
        Set<Long> usedAsFK = new HashSet<>();
        String query = "SELECT fk_flow_rule FROM flow_rule_custom";
        rs = stat.executeQuery(query);
        while (rs.next()) {
            usedAsFK.add(rs.getLong("fk_flow_rule"));
        }
        rs.close();
        
        // Keys compare only the source and destination ids, so each list collects every rule id
        // that shares one pair.
        Map<FlowRuleID, List<Long>> groups = new HashMap<>();
        Set<Long> removed = new HashSet<>();
        
        query = "SELECT flow_rule_id, fk_src_act, fk_dest_act FROM flow_rule";
        rs = stat.executeQuery(query);
        while (rs.next()) {
            FlowRuleID id = new FlowRuleID();
            id.id = rs.getLong("flow_rule_id");
            id.srcId = rs.getLong("fk_src_act");
            id.destId = rs.getLong("fk_dest_act");

            List<Long> list = groups.get(id);
            if (list == null) {
                list = new ArrayList<>();
                groups.put(id, list);
            }
            list.add(id.id);
        }
        rs.close();
        
        for(List<Long> idList : groups.values()) {
            if(!idList.isEmpty()) {
                boolean foundFK = false;
                // A rule referenced from flow_rule_custom is preferred as the survivor, and the
                // first such id is taken out of the list so it is not deleted. For example, ids
                // [5, 7, 9] with 7 referenced leave [5, 9] to delete.
                for(Iterator<Long> it = idList.iterator() ; it.hasNext() ; ) {
                    Long id = it.next();
                    if(usedAsFK.contains(id)) {
                        foundFK = true;
                        it.remove();
                        break;
                    }
                }
                if(!foundFK) {
                    // With no referenced id, the first loaded id is kept, so a group of one adds
                    // nothing to the delete set.
                    idList.remove(0);
                }
                removed.addAll(idList);
            }
        }
        
        if(!removed.isEmpty()) {
            stat.executeUpdate("DELETE FROM flow_rule WHERE flow_rule_id IN " +
                    idList(removed));
        }

        } finally {
            stat.close();
        }
    }
    
    /**
     * Builds an SQL IN list such as (3,8,12), dropping duplicates through the set, so the ids come
     * out in HashSet order. The collection must hold at least one id because the first element is
     * read without a check, and removeDuplicateFlowRules only calls it with a non-empty set.
     */
    protected String idList(Collection<Long> idList) {
        idList = new HashSet<>(idList);
        StringBuffer buf = new StringBuffer();
        Iterator<Long> it = idList.iterator();
        buf.append("(" + String.valueOf(it.next()));
        while(it.hasNext()) {
            buf.append("," + String.valueOf(it.next()));
        }
        buf.append(")");
        return buf.toString();
    }
    
    /**
     * The id field takes no part in hashCode or equals, so two rules with the same source and
     * destination map to the same group.
     */
    private class FlowRuleID {
        public long id;
        public long srcId;
        public long destId;

        @Override
        public int hashCode() {
            int hash = 3;
            hash = 97 * hash + (int) (this.srcId ^ (this.srcId >>> 32));
            hash = 97 * hash + (int) (this.destId ^ (this.destId >>> 32));
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            FlowRuleID otherRuleID = (FlowRuleID) other;
            return (srcId==otherRuleID.srcId && destId==otherRuleID.destId);
        }

    }
}

/*
 * Groups the ToRecommendation entries that start from one symbol. Default marking and resets are
 * forwarded to each entry in list order.
 */
package se.pelrabex.config.repository;

import java.util.ArrayList;
import java.util.List;

public class FromRecommendation {

    private String fromSymbol;
    /**
     * Keeps insertion order and allows duplicates. getRecommendations returns this list itself, so
     * callers can add or remove entries directly.
     */
    private List<ToRecommendation> recommendations = new ArrayList<ToRecommendation>();
    
    public FromRecommendation(String fromSymbol) {
        this.fromSymbol =  fromSymbol;
    }
    
    void setAsDefault() {
        for(ToRecommendation toRec : recommendations) {
            toRec.setAsDefault();
        }
    }

    public String getFromSymbol() {
        return fromSymbol;
    }

    public List<ToRecommendation> getRecommendations() {
        return recommendations;
    }
    
    public void addRecommendation(ToRecommendation r) {
        recommendations.add(r);
    }

    public void resetToDefault() {
        for(ToRecommendation toRec : recommendations) {
            toRec.resetToDefault();
        }        
    }
    
}

/*
 * Looks up a recommendation by from and to symbol names, and exposes a forced flag.
 */
package se.pelrabex.config.repository;

public interface IRecommendations {

    boolean isForced();
    
    IRecommendation getRecommendation(String fromSymbolName, String toSymbolName);

}

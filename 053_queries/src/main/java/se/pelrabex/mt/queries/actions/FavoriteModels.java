/*
 * Keeps the user's favourite models as one semicolon-separated string in the repository
 * connection's "favoriteModels" string property. Every method reads the whole string, splits it on
 * ";", changes the entries in memory and, for changes, writes the whole joined string back. A
 * missing or empty property means no favourites.
 */
package se.pelrabex.mt.queries.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;

public class FavoriteModels {
    private FavoriteModels() {
    }

    public static void addModelToFavorites(MTStore mtStore, String modelUUID) {
        MTRepositoryConnection conn = mtStore.getRepositoryConnection();
        String stored = conn.getStringProperty("favoriteModels");
        String joined;
        if (stored == null || stored.isEmpty()) {
            // The first favourite is written with a trailing separator, e.g. "m1;". String.split
            // drops trailing empty strings, so this later reads back as ["m1"].
            joined = modelUUID.concat(";");
        } else {
            // A set drops duplicates. The rewritten order follows HashSet iteration, not the order
            // in which models were added.
            Set<String> favoriteModels = new HashSet<>(Arrays.asList(stored.split(";")));
            favoriteModels.add(modelUUID);
            joined = String.join(";", favoriteModels);
        }
        conn.setStringProperty("favoriteModels", joined);
    }

    public static void addModelsToFavorites(MTStore mtStore, List<String> modelUUIDs) {
        MTRepositoryConnection conn = mtStore.getRepositoryConnection();
        String stored = conn.getStringProperty("favoriteModels");
        String joined;
        if (stored == null || stored.isEmpty()) {
            // With nothing stored, the list is joined as given, so duplicates in it are kept. An
            // empty list writes "".
            joined = String.join(";", modelUUIDs);
        } else {
            Set<String> favoriteModels = new HashSet<>(Arrays.asList(stored.split(";")));
            favoriteModels.addAll(modelUUIDs);
            joined = String.join(";", favoriteModels);
        }
        conn.setStringProperty("favoriteModels", joined);
    }

    public static void removeModelFromFavorites(MTStore mtStore, String modelUUID) {
        MTRepositoryConnection conn = mtStore.getRepositoryConnection();
        String stored = conn.getStringProperty("favoriteModels");
        if (stored != null && !stored.isEmpty()) {
            List<String> favoriteModels = new ArrayList<>(Arrays.asList(stored.split(";")));
            // List.remove deletes only the first matching entry, unlike removeAll in the batch
            // method, which deletes every match.
            favoriteModels.remove(modelUUID);
            String joined = String.join(";", favoriteModels);
            // The string is written back even when nothing matched. Removing the last model writes
            // "", which reads as no favourites.
            conn.setStringProperty("favoriteModels", joined);
        }
    }

    public static void removeModelsFromFavorites(MTStore mtStore, List<String> modelUUIDs) {
        MTRepositoryConnection conn = mtStore.getRepositoryConnection();
        String stored = conn.getStringProperty("favoriteModels");
        if (stored != null && !stored.isEmpty()) {
            List<String> favoriteModels = new ArrayList<>(Arrays.asList(stored.split(";")));
            favoriteModels.removeAll(modelUUIDs);
            String joined = String.join(";", favoriteModels);
            conn.setStringProperty("favoriteModels", joined);
        }
    }

    public static boolean isFavorite(MTStore mtStore, String modelUUID) {
        MTRepositoryConnection conn = mtStore.getRepositoryConnection();
        String stored = conn.getStringProperty("favoriteModels");
        if (stored != null && !stored.isEmpty()) {
            List<String> favoriteModels = Arrays.asList(stored.split(";"));
            // Matching uses exact string equality, so a differently cased UUID is not found.
            return favoriteModels.stream().anyMatch(x -> x.equals(modelUUID));
        } else {
            return false;
        }
    }
}

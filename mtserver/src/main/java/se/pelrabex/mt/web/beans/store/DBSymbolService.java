package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.SessionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.mt.server.SymbolService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.web.beans.entities.SymbolEntity;
import se.pelrabex.mt.web.beans.entities.SymbolLanguageEntity;
import se.pelrabex.mt.web.beans.entities.UserEntity;

/**
 * Database implementation of the symbol service (objects of a repository).
 */
public class DBSymbolService extends AbstractDBService {

    public DBSymbolService(SessionContext ctx) {
        super(ctx);
    }

    /**
     * Full value maps of the symbols the user may read, in the order of ids. Unknown ids are
     * left out.
     */
    public List<ValueMap> getSymbols(List<Long> ids) {
        List<ValueMap> result = new ArrayList<>();
        for (Long id : ids) {
            SymbolEntity symbol = em.find(SymbolEntity.class, id);
            if (symbol != null && isReadable(SymbolEntity.class, symbol.getRepositoryEntity().getId(), id)) {
                result.add(toValueMap(symbol));
            }
        }
        return result;
    }

    private ValueMap toValueMap(SymbolEntity symbol) {
        ValueMap vm = new ValueMap(ValueMap.Type.FULL, "SymbolEntity");
        vm.putLong(SymbolService.Key.ID, symbol.getId());
        vm.putString(SymbolService.Key.UUID, symbol.getUuid());
        vm.putString(SymbolService.Key.OBJECT_TYPE, symbol.getObjectType());
        vm.putString(SymbolService.Key.ALTERNATIVE_SYMBOL, symbol.getAlternativeSymbol());
        vm.putString(SymbolService.Key.REFERENCE_ID, symbol.getReferenceID());
        vm.putString(SymbolService.Key.PREFIX, symbol.getPrefix());
        vm.putBoolean(SymbolService.Key.PREFIX_LOCKED, symbol.isPrefixLocked());
        vm.putLong(SymbolService.Key.REPOSITORY_ID, symbol.getRepositoryEntity().getId());
        vm.putInteger(SymbolService.Key.REVISION, symbol.getRevision());
        vm.putInteger(SymbolService.Key.PARENT_REVISION, symbol.getParentRevision());
        vm.putBoolean(SymbolService.Key.REVISION_LOCKED, symbol.isRevisionLocked());
        vm.putInteger(SymbolService.Key.PERMISSIONS, symbol.getPermissions());
        vm.putDate(SymbolService.Key.LAST_MODIFIED, symbol.getLastModified());
        vm.putDate(SymbolService.Key.CREATED, symbol.getCreated());
        vm.putBoolean(SymbolService.Key.LOCKED_FOR_EDITING, symbol.isLocked());
        putUser(vm, SymbolService.Key.OWNER, SymbolService.Key.OWNER_NAME, symbol.getOwner());
        putUser(vm, SymbolService.Key.LAST_MODIFIED_BY, SymbolService.Key.LAST_MODIFIED_BY_NAME, symbol.getLastModifiedBy());
        if (symbol.getCreatedBy() != null) {
            vm.putString(SymbolService.Key.CREATED_BY, symbol.getCreatedBy().getUserId());
        }
        if (symbol.getGroup() != null) {
            vm.putString(SymbolService.Key.GROUP, symbol.getGroup().getUuid());
        }
        Map<Long, Map<String, Object>> languageMap = new HashMap<>();
        for (SymbolLanguageEntity lang : symbol.getLanguages()) {
            Map<String, Object> entry = new HashMap<>();
            entry.put(SymbolService.Key.LANGUAGE_MAP_TITLE, lang.getTitle());
            entry.put(SymbolService.Key.LANGUAGE_MAP_RAW_TITLE, lang.getRawTitle());
            entry.put(SymbolService.Key.LANGUAGE_MAP_TRANSLATED, lang.isTranslated());
            languageMap.put(lang.getLanguageEntity().getId(), entry);
        }
        vm.putMap(SymbolService.Key.LANGUAGE_MAP, languageMap);
        return vm;
    }

    private static void putUser(ValueMap vm, String idKey, String nameKey, UserEntity user) {
        if (user != null) {
            vm.putString(idKey, user.getUserId());
            vm.putString(nameKey, user.getFirstName() + " " + user.getLastName());
        }
    }
}

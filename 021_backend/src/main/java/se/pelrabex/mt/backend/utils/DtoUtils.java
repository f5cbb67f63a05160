package se.pelrabex.mt.backend.utils;

import jakarta.ws.rs.InternalServerErrorException;

import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

public interface DtoUtils {


  /**
   * Creates a supplier of the identifier of a dto as a string.
   *
   * @param dto      data to supply or null if non existent
   * @param idGetter getter for identifier of a dto
   * @param <T>      type of dto
   * @return a supplier returning the uuid of the dto as a string; it throws
   * an InternalServerErrorException if the dto, the idGetter or the id is missing
   */
  static <T> Supplier<String> idSupplier(T dto, Function<T, UUID> idGetter) {
    // The checks run only when get() is called, not when the supplier is created. A missing dto or
    // id therefore fails at use.
    return () -> {
      if (dto != null && idGetter != null) {
        final UUID id = idGetter.apply(dto);
        if (id == null) {
          throw new InternalServerErrorException("No id found for dto type " + dto.getClass().getSimpleName());
        }
        return id.toString();
      }
      throw new InternalServerErrorException("Missing dto or idGetter.");
    };
  }
}

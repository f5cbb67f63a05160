/*
 * Checks plugin-data and plugin-relation DTOs sent by clients, returning RequestValidation.ok() or
 * a failure that carries HTTP 400 and a message. Each DTO field has three states: explicitly null,
 * not provided, or provided with a value, and the checks tell these apart. Checks run in a fixed
 * order, and the first one that fails decides the message. Creates require the identifying fields,
 * while updates reject them and allow only the editable fields. Both relation validators end in
 * the shared position check.
 */
package se.pelrabex.mt.backend.web.utils;

import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.core.Response;

import se.pelrabex.mt.backend.dto.MtbPluginDataDto;
import se.pelrabex.mt.backend.dto.MtbPluginRelationDto;
import se.pelrabex.web.java.rest.RequestValidation;

public abstract class PluginDataValidator
{
   /**
    * Validates the MtbPluginData created by the client
    * @param pluginDataDto Dto for receiving client data
    */
   public static RequestValidation validateCreatePluginData(MtbPluginDataDto pluginDataDto)
   {
      // The checks are ordered so each message is precise: explicit null first, then absence, then
      // a blank value. getValue is reached only when a value is present.
      if (pluginDataDto.getPlugin().isExplicitNull())
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Plugin UUID cannot be null.");
      }
      else if (pluginDataDto.getPlugin().isNotProvided())
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Plugin UUID must be provided.");
      }
      else if (pluginDataDto.getPlugin().isValueProvided() && pluginDataDto.getPlugin().getValue().isBlank())
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Plugin UUID cannot be blank.");
      }

      // Key follows the same three-step rule as plugin, so a key made of spaces fails as blank.
      if (pluginDataDto.getKey().isExplicitNull())
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Key cannot be null.");
      }
      else if (pluginDataDto.getKey().isNotProvided())
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Key must be provided.");
      }
      else if (pluginDataDto.getKey().isValueProvided() && pluginDataDto.getKey().getValue().isBlank())
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Key cannot be blank.");
      }
      // Root only has to be present and non-null; its value is not inspected.
      if (pluginDataDto.getRoot().isExplicitNull())
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Root cannot be null.");
      }
      else if (pluginDataDto.getRoot().isNotProvided())
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Root must be provided.");
      }

      return RequestValidation.ok();
   }

   /**
    * Validates the MtbPluginData updated by the client
    * @param pluginDataDto Dto for receiving client data
    */
   public static RequestValidation validateUpdatePluginData(MtbPluginDataDto pluginDataDto)
   {
      // Passes only when plugin, key and root are each absent or explicitly null and no uuid is
      // given. Sending any of them with a value, such as a new key, rejects the whole update.
      if (!(pluginDataDto.getPlugin().isExplicitNullOrNotProvided() &&
            pluginDataDto.getKey().isExplicitNullOrNotProvided() &&
            pluginDataDto.getRoot().isExplicitNullOrNotProvided() &&
            pluginDataDto.getUuid() == null))
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Only 'content' and 'textContent' fields can be updated.");
      }

      // Fails only when both fields are not provided; either one sent in any other state is
      // enough.
      if (pluginDataDto.getContent().isNotProvided() && pluginDataDto.getTextContent().isNotProvided())
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "At least one of 'content' or 'textContent' must be provided.");
      }

      return RequestValidation.ok();
   }

   public static RequestValidation validateCreatePluginRelation(MtbPluginRelationDto pluginRelationDto)
   {
      // On create, relation type gets the same null, absent, blank sequence as plugin and key.
      if (pluginRelationDto.getRelationType().isExplicitNull())
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Relation type cannot be null.");
      }
      else if (pluginRelationDto.getRelationType().isNotProvided())
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Relation type must be provided.");
      }
      else if (pluginRelationDto.getRelationType().isValueProvided() && pluginRelationDto.getRelationType().getValue().isBlank())
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Relation type cannot be blank.");
      }

      // Target and strong only need to be present and non-null; their values are not checked.
      if (pluginRelationDto.getTarget().isExplicitNull())
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Target cannot be null.");
      }
      else if (pluginRelationDto.getTarget().isNotProvided())
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Target must be provided.");
      }

      if (pluginRelationDto.getStrong().isExplicitNull())
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Strong cannot be null.");
      }
      else if (pluginRelationDto.getStrong().isNotProvided())
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Strong must be provided.");
      }

      /////////////////////////////////////////
      // position field
      /////////////////////////////////////////
      return validatePosition(pluginRelationDto);
   }

   public static RequestValidation validateUpdatePluginRelation(MtbPluginRelationDto pluginRelationDto)
   {
      // Mirrors the plugin-data update rule: relation type, target and strong must be absent or
      // explicitly null and uuid unset, which leaves position as the only field that can change.
      if (!(pluginRelationDto.getRelationType().isExplicitNullOrNotProvided() &&
            pluginRelationDto.getTarget().isExplicitNullOrNotProvided() &&
            pluginRelationDto.getStrong().isExplicitNullOrNotProvided() &&
            pluginRelationDto.getUuid() == null))
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Only 'position' can be updated.");
      }
      /////////////////////////////////////////
      // position field
      /////////////////////////////////////////
      return validatePosition(pluginRelationDto);
   }

   /**
    * Position must be present, non-null and at least 0, so -1 fails and 0 passes. Because both
    * relation validators end here, an update without a position is rejected even though no other
    * field may change.
    */
   @NotNull
   private static RequestValidation validatePosition(MtbPluginRelationDto pluginRelationDto)
   {
      if (pluginRelationDto.getPosition().isExplicitNull())
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Position cannot be null.");
      }
      else if (pluginRelationDto.getPosition().isNotProvided())
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Position must be provided.");
      }
      else if (pluginRelationDto.getPosition().isValueProvided() && pluginRelationDto.getPosition().getValue() < 0)
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Position must be a non-negative integer.");
      }
      return RequestValidation.ok();
   }
}

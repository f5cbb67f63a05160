/*
 * Copies non-null field values from one object onto another by reflection. It reads each field
 * declared directly on the source's class and passes the value to the target's public setter with
 * the matching name and exact parameter type. Identifier fields, constants and compiler-generated
 * fields are never copied, and callers can name further fields to skip.
 */
package se.pelrabex.mt.backend.web.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

public abstract class EntityCopier
{
   private static Logger logger = Logger.getLogger(EntityCopier.class.getName());

   /**
    * Fields are handled one at a time, and an exception from a setter ends the loop; setters
    * already invoked keep their effect on the target.
    */
   public static <S, T> void copyNonNullFields(S source, T target, Set<String> fieldsToSkip)
   {
      if (source == null || target == null)
      {
         throw new IllegalArgumentException("Source and target objects cannot be null.");
      }

      ///////////////////////////////////////////////////////////////
      // 1. Combine skip fields and populate the internal skip set //
      ///////////////////////////////////////////////////////////////
      Set<String> allSkipFields = new HashSet<>(Arrays.asList("uuid", "id", "this$0"));
      // The names uuid, id and this$0 are always skipped, and a null fieldsToSkip just adds no
      // extra names.
      if (fieldsToSkip != null)
      {
         allSkipFields.addAll(fieldsToSkip);
      }
      ///////////////////////////////////////////////////////////////
      // 2. Get all declared fields in the source object           //
      ///////////////////////////////////////////////////////////////
      Field[] sourceFields = source.getClass().getDeclaredFields();

      // getDeclaredFields returns only the fields of the source's own class, so inherited fields
      // are not copied.
      for (Field sourceField : sourceFields)
      {
         String fieldName = sourceField.getName();
         int mods = sourceField.getModifiers();


         ///////////////////////////////////////////////////////////////
         // 3. Check for skip conditions                              //
         ///////////////////////////////////////////////////////////////

         // a) Check static, final-static constant pattern, and synthetic fields (like this$0)
         if (Modifier.isStatic(mods) || Modifier.isFinal(mods) || sourceField.isSynthetic())
         {
            continue;
         }

         // b) Check skip set (Explicit and Default)
         if (allSkipFields.contains(fieldName))
         {
            continue;
         }

         ///////////////////////////////////////////////////////////////
         // 4. Proceed with copying                                   //
         ///////////////////////////////////////////////////////////////

         sourceField.setAccessible(true);
         try
         {
            // A primitive field comes back boxed and so is never null, which means an int field
            // holding 0 is still written to the target.
            Object value = sourceField.get(source);
            if (value != null)
            {
               // For example, field name becomes setName. getMethod needs a public setter whose
               // parameter type equals the field type exactly, so for an int field a setter taking
               // Integer is not found.
               String setterName = "set" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
               try
               {
                  Method setterMethod = target.getClass().getMethod(setterName, sourceField.getType());
                  setterMethod.invoke(target, value);
               }
               catch (NoSuchMethodException e)
               {
                  // A missing setter is only logged and the field skipped, whereas any failure
                  // while invoking a setter aborts the copy.
                  logger.warning("Warning: No setter method '" + setterName + "' found for field '" + fieldName + "' in target object of type " + target.getClass().getName() + ". Skipping.");
               }
               catch (Exception e)
               {
                  throw new IllegalStateException("Error invoking setter method " + setterName + " for field " + fieldName + ": " + e.getMessage(), e);
               }
            }
         }
         catch (IllegalAccessException e)
         {
            throw new IllegalStateException("Error accessing field " + fieldName + " from source object: " + e.getMessage(), e);
         }
      }
   }

   public static <S, T> void copyNonNullFields(S source, T target)
   {
      copyNonNullFields(source, target, new HashSet<String>());
   }
}

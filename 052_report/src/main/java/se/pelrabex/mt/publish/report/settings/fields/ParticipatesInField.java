/*
 * Defines a report field with key "symbol-participates-in" whose title and description are
 * localized strings looked up by the class's simple name, and which hands itself to a visitor.
 */
package se.pelrabex.mt.publish.report.settings.fields;

import javax.swing.Icon;

import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ParticipatesInField extends ReportField
{
   public ParticipatesInField()
   {
      // The lookup key is the simple class name plus ".title", giving "ParticipatesInField.title".
      super("symbol-participates-in", 
         Babel.getInstance().getString(
            ParticipatesInField.class.getSimpleName() + ".title"));
   }
   
   @Override
   public String getTitle()
   {
      return Babel.getInstance().getString(
         ParticipatesInField.class.getSimpleName() + ".title");
   }

   @Override
   public String getDescription()
   {
      return Babel.getInstance().getString(
         ParticipatesInField.class.getSimpleName() + ".description");
   }
   
   @Override
   public ReportField copyImpl()
   {
      // The class declares no fields, so a fresh default instance serves as the copy.
      return new ParticipatesInField();
   }
   
   @Override
   public Icon getTinyIcon()
   {
      return new HiDpiIcon(URLS.createURL("icon:t16/element_selection.png"));
   }
   
   @Override
   public void visit(ReportFieldVisitor v) throws Exception
   {
      // Passing this selects the visitor's handling for this field type.
      v.accept(this);
   }
}

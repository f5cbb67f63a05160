/*
 * Lets a revision field choose which workflow details it shows and in what order. The choices are
 * held as an ordered list of named settings, each with an enabled flag. The constructor seeds
 * seven entries, three of them enabled. saveSettings writes only the enabled names, colon-joined
 * in list order. loadSetting turns that text back into a list with the named entries first,
 * enabled, and the rest after them, disabled. copyImpl gives each copy its own setting objects.
 */
package se.pelrabex.mt.publish.html.profile.fields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.editor.fields.CustomFieldEditor;
import se.pelrabex.mt.publish.html.editor.fields.VersionEditor;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class RevisionField
  extends HTMLField
{
  public static class WorkflowInfoSetting
  {
    private final String name;
    private boolean enabled = true;

    public WorkflowInfoSetting(String name, int order, boolean enabled)
    {
      this.name = name;
      this.enabled = enabled;
    }

    public WorkflowInfoSetting(WorkflowInfoSetting copyFrom)
    {
      this.name = copyFrom.name;
      this.enabled = copyFrom.enabled;
    }

    public String getName()
    {
      return name;
    }

    public boolean isEnabled()
    {
      return enabled;
    }

    public void setEnabled(boolean enabled)
    {
      this.enabled = enabled;
    }
  }

  private final List<WorkflowInfoSetting> workflowInfo = new ArrayList<>();

  public RevisionField()
  {
    super("revision");
    workflowInfo.add(new WorkflowInfoSetting("version", 0, true));
    workflowInfo.add(new WorkflowInfoSetting("approved-date", 1, true));
    workflowInfo.add(new WorkflowInfoSetting("approved-by", 2, true));
    workflowInfo.add(new WorkflowInfoSetting("approved-message", 3, false));
    workflowInfo.add(new WorkflowInfoSetting("maintainers", 4, false));
    workflowInfo.add(new WorkflowInfoSetting("reviewers", 5, false));
    workflowInfo.add(new WorkflowInfoSetting("approvers", 6, false));
  }

  public List<WorkflowInfoSetting> getWorkflowInfo()
  {
    // The list is new but holds the same setting objects, so calling setEnabled on an entry
    // changes this field.
    return new ArrayList<>(workflowInfo);
  }

  public void setWorkflowInfo(List<WorkflowInfoSetting> info)
  {
    workflowInfo.clear();
    // The caller's list is copied, but its setting objects are kept as they are, not duplicated.
    workflowInfo.addAll(info);
  }

  @Override
  HTMLField copyImpl()
  {
    RevisionField copy = new RevisionField();
    // Each setting is rebuilt with the copy constructor, so toggling an entry in the copy leaves
    // this field's flags untouched.
    copy.setWorkflowInfo(this.getWorkflowInfo()
      .stream()
      .map(wf -> new WorkflowInfoSetting(wf))
      .collect(Collectors.toList()));
    return copy;
  }

  @Override
  public String getDescription()
  {
    return Babel.getInstance().getString("RevisionField.description");
  }

  @Override
  public Icon getTinyIcon()
  {
    return new HiDpiIcon(URLS.createURL("icon:t16/clock.png"));
  }

  @Override
  public String getTitle()
  {
    return Babel.getInstance().getString("RevisionField.title");
  }

  @Override
  protected void saveSettings(Document doc, Element settingsElement)
  {
    Element e = doc.createElement("setting");
    e.setAttribute("name", "workflowInfo");
    // With the defaults this gives "version:approved-date:approved-by". Disabled entries and their
    // position are not written.
    e.setTextContent(
      workflowInfo
        .stream()
        .filter(WorkflowInfoSetting::isEnabled)
        .map(WorkflowInfoSetting::getName)
        .collect(Collectors.joining(":")));
    settingsElement.appendChild(e);
  }

  @Override
  protected void loadSetting(Element settingElement)
  {
    if ("workflowInfo".equals(settingElement.getAttribute("name")))
    {
      List<WorkflowInfoSetting> newList = new ArrayList<>();
      // Blank segments, from empty text or doubled colons, are dropped. Text with no names leaves
      // every entry disabled.
      List<String> names =
        Arrays.asList(settingElement.getTextContent().split(":"))
          .stream()
          .filter(s -> !s.trim().isEmpty())
          .collect(Collectors.toList());
      // Everything is disabled first so that entries not named in the text end up off.
      this.workflowInfo.forEach(wf -> wf.setEnabled(false));
      // Names that match no entry are skipped. A name repeated in the text adds the same entry
      // again.
      names.forEach(n -> this.setting(n).ifPresent(wf -> {
        newList.add(wf);
        wf.setEnabled(true);
      })
      );
      // For example, "approved-by:version" gives approved-by, version, then approved-date,
      // approved-message, maintainers, reviewers and approvers in their previous order, all
      // disabled.
      this.workflowInfo
        .stream()
        .filter(wf -> !newList.contains(wf))
        .forEach(newList::add);
      setWorkflowInfo(newList);
    }
  }

  private Optional<WorkflowInfoSetting> setting(String name)
  {
    return workflowInfo.stream().filter(wf -> wf.getName().equals(name)).findAny();
  }

  @Override
  public CustomFieldEditor getCustomEditor()
  {
    return new VersionEditor();
  }
}

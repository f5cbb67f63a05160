<#-- Default report: the logo, the title of the model in the report's language and the labels of its objects. -->
<#assign lang = (language.languageUuid)!"">
<#assign modelTitle = (payload.model.titles[lang].title)!"">
<#if (payload.logo)?has_content>
![](${payload.logo})

</#if>
# ${modelTitle}

<#assign labels = []>
<#list (payload.canvas.vertices)![] as vertex>
<#assign label = (vertex.labels[lang].title)!"">
<#if label?has_content>
<#assign labels = labels + [label]>
</#if>
</#list>
<#if labels?has_content>
## Content

<#list labels?sort as label>
- ${label}
</#list>
</#if>

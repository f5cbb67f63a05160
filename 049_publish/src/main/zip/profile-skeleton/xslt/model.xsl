<?xml version="1.0" encoding="UTF-8"?>
<!--
    Writes the page of one model of a published HTML site from the model's XML: its title and type,
    the picture of the model, its symbols with their field values and its descriptions, in the
    language given as parameter. The field values are shown by the renderers of the web widgets
    (javascript/mt.attribute.renderers.js) once the page is loaded.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
        xmlns:xi="http://www.w3.org/2001/XInclude" exclude-result-prefixes="xi">

    <xsl:output method="html" encoding="UTF-8" indent="yes"/>

    <xsl:param name="language"/>

    <xsl:template match="/model">
        <xsl:variable name="title" select="title/language[@id = $language]"/>
        <html>
            <head>
                <meta charset="UTF-8"/>
                <title><xsl:value-of select="$title"/></title>
                <link rel="stylesheet" type="text/css" href="../css/custom-theme/jquery-ui-1.8.16.custom.css"/>
                <link rel="stylesheet" type="text/css" href="../css/mt.site.css"/>
                <link rel="stylesheet" type="text/css" href="../css/mt.description.content.css"/>
                <script type="text/javascript" src="../javascript/attribute.js"></script>
                <script type="text/javascript" src="../javascript/mt.attribute.renderers.js"></script>
            </head>
            <body class="ui-widget" data-language="{$language}">
                <div class="page description">
                    <h1><xsl:value-of select="$title"/></h1>
                    <p class="type"><xsl:value-of select="type"/></p>
                    <img class="model" src="../images/models/{$language}/{@ref}.png" alt="{$title}"/>
                    <xsl:if test="contains/vertices/vertex/symbol/title">
                        <ul class="symbols">
                            <xsl:for-each select="contains/vertices/vertex/symbol">
                                <li>
                                    <xsl:value-of select="title/language[@id = $language]"/>
                                    <xsl:variable name="fields" select="descriptions/description[@data-type != 'se.pelrabex.rich.text']"/>
                                    <xsl:if test="$fields">
                                        <dl class="fields">
                                            <xsl:for-each select="$fields">
                                                <dt><xsl:value-of select="type/language[@id = $language]"/></dt>
                                                <dd class="field" data-type="{type/@id}" data-value="{text/language[@id = $language]}"></dd>
                                            </xsl:for-each>
                                        </dl>
                                    </xsl:if>
                                </li>
                            </xsl:for-each>
                        </ul>
                    </xsl:if>
                    <xsl:for-each select="descriptions/description">
                        <h2><xsl:value-of select="type/language[@id = $language]"/></h2>
                        <div class="text">
                            <xsl:choose>
                                <xsl:when test="contains(@data-type, 'html')">
                                    <xsl:value-of select="text/language[@id = $language]" disable-output-escaping="yes"/>
                                </xsl:when>
                                <xsl:otherwise>
                                    <xsl:value-of select="text/language[@id = $language]"/>
                                </xsl:otherwise>
                            </xsl:choose>
                        </div>
                    </xsl:for-each>
                </div>
                <script type="text/javascript">
                    var fields = document.querySelectorAll('.field');
                    for (var i = 0; i &lt; fields.length; i++) {
                        mtAttribute.render(fields[i].getAttribute('data-type'), fields[i],
                                fields[i].getAttribute('data-value'), document.body.getAttribute('data-language'));
                    }
                </script>
            </body>
        </html>
    </xsl:template>

</xsl:stylesheet>

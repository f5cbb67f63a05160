<?xml version="1.0" encoding="UTF-8"?>
<!--
    Writes the start page of a published HTML site from the HTML profile: the top panel with the
    banner and the repository's name, the list of models on the left and the start model's page
    beside it. The publish service adds the plug-ins' scripts after the ScriptSources marker.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

    <xsl:output method="html" encoding="UTF-8" indent="yes"/>

    <xsl:param name="meta.generator"/>
    <xsl:param name="meta.generated"/>
    <xsl:param name="meta.repository"/>
    <xsl:param name="meta.workspace"/>
    <xsl:param name="meta.user"/>
    <xsl:param name="pages"/>

    <xsl:template match="/html-publish">
        <xsl:variable name="redirect" select="advanced/simple-entry[@key = 'redirect-mobile']"/>
        <html>
            <head>
                <meta charset="UTF-8"/>
                <meta name="generator" content="{$meta.generator}"/>
                <meta name="date" content="{$meta.generated}"/>
                <meta name="author" content="{$meta.user}"/>
                <title><xsl:value-of select="$meta.repository"/></title>
                <link rel="icon" href="{$pages}/images/icons/favicon.ico"/>
                <link rel="stylesheet" type="text/css" href="{$pages}/css/custom-theme/jquery-ui-1.8.16.custom.css"/>
                <link rel="stylesheet" type="text/css" href="{$pages}/css/mt.site.css"/>
                <link rel="stylesheet" type="text/css" href="{$pages}/css/mt.layout.css"/>
                <link rel="stylesheet" type="text/css" href="{$pages}/css/mt.description.content.css"/>
                <xsl:if test="normalize-space($redirect) != ''">
                    <meta name="mobile-site" content="{$redirect}"/>
                    <script type="text/javascript">
                        if (screen.width &lt; 700) {
                            location.replace(document.querySelector('meta[name=mobile-site]').content);
                        }
                    </script>
                </xsl:if>
                <script type="text/javascript" src="{$pages}/javascript/attribute.js"></script>
                <script type="text/javascript" src="{$pages}/javascript/mt.attribute.renderers.js"></script>
                <script type="text/javascript" src="{$pages}/javascript/mt.fieldproviders.js"></script>
                <xsl:text>&#10;</xsl:text>
                <xsl:comment>##ScriptSources##</xsl:comment>
                <xsl:text>&#10;</xsl:text>
            </head>
            <body class="ui-widget">
                <div id="top">
                    <img id="banner" src="{$pages}/images/toolbar/banner.png" alt=""/>
                    <span id="repository"><xsl:value-of select="$meta.repository"/></span>
                    <span id="workspace"><xsl:value-of select="$meta.workspace"/></span>
                </div>
                <xsl:if test="layout/showLeftPanel != 'false'">
                    <iframe id="left" name="menu" class="ui-widget-content" src="{$pages}/menu.html"></iframe>
                </xsl:if>
                <iframe id="main" name="content" class="ui-widget-content" src="{$pages}/models/{start-model/@ref}.html"></iframe>
                <div id="custom-html">
                    <xsl:value-of select="advanced/simple-entry[@key = 'custom-html']" disable-output-escaping="yes"/>
                </div>
            </body>
        </html>
    </xsl:template>

</xsl:stylesheet>

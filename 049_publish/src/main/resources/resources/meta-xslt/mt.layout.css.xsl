<?xml version="1.0" encoding="UTF-8"?>
<!-- Writes the page layout style sheet of a published HTML site from the profile's layout and theme. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

    <xsl:output method="text" encoding="UTF-8"/>

    <xsl:template match="/html-publish">
        <xsl:variable name="top" select="layout/topPanelHeight"/>
        <xsl:variable name="left">
            <xsl:choose>
                <xsl:when test="layout/showLeftPanel = 'false'"><xsl:value-of select="-theme/page-margin"/></xsl:when>
                <xsl:otherwise><xsl:value-of select="layout/leftPanelWidth"/></xsl:otherwise>
            </xsl:choose>
        </xsl:variable>
        <xsl:variable name="margin" select="theme/page-margin"/>
html, body {
    height: 100%;
}
body {
    margin: 0;
    background-color: #<xsl:value-of select="theme/page-background-color"/>;
}
#top {
    position: absolute;
    top: 0; left: 0; right: 0;
    height: <xsl:value-of select="$top"/>px;
    line-height: <xsl:value-of select="$top"/>px;
    background: #<xsl:value-of select="theme/top-background-color"/>;
    border: 0;
    border-bottom: 1px solid #<xsl:value-of select="theme/page-border-color"/>;
}
#left {
    position: absolute;
    top: <xsl:value-of select="$top + $margin"/>px;
    left: <xsl:value-of select="$margin"/>px;
    width: <xsl:value-of select="$left"/>px;
    height: calc(100% - <xsl:value-of select="$top + 2 * $margin"/>px);
    border: 1px solid #<xsl:value-of select="theme/page-border-color"/>;
}
#main {
    position: absolute;
    top: <xsl:value-of select="$top + $margin"/>px;
    left: <xsl:value-of select="$left + 2 * $margin"/>px;
    width: calc(100% - <xsl:value-of select="$left + 3 * $margin"/>px);
    height: calc(100% - <xsl:value-of select="$top + 2 * $margin"/>px);
    border: 1px solid #<xsl:value-of select="theme/page-border-color"/>;
    background-color: #<xsl:value-of select="theme/model-background-color"/>;
}
    </xsl:template>

</xsl:stylesheet>

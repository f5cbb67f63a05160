<?xml version="1.0" encoding="UTF-8"?>
<!--
    Reduces description HTML to what a Word document can take: scripts, style sheets, forms and
    other non-content elements are dropped, class and event attributes are removed, and the rest
    is copied as it is.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

    <xsl:output method="xml" encoding="UTF-8" omit-xml-declaration="yes" indent="no"/>

    <xsl:template match="@* | node()">
        <xsl:copy>
            <xsl:apply-templates select="@* | node()"/>
        </xsl:copy>
    </xsl:template>

    <!-- non-content elements go with everything inside them -->
    <xsl:template match="script | style | meta | link | noscript | iframe | object | embed | form | input | button | select | textarea"/>

    <!-- attributes that carry no content -->
    <xsl:template match="@class | @id | @contenteditable | @*[starts-with(name(), 'on')] | @*[starts-with(name(), 'data-')]"/>

    <!-- unknown wrappers keep their content -->
    <xsl:template match="font | center">
        <xsl:apply-templates select="node()"/>
    </xsl:template>

</xsl:stylesheet>

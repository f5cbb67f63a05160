<?xml version="1.0" encoding="UTF-8"?>
<!-- Copies the HTML profile with every element put in the namespace given as the parameter ns. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

    <xsl:param name="ns"/>

    <xsl:template match="*">
        <xsl:element name="{local-name()}" namespace="{$ns}">
            <xsl:apply-templates select="@* | node()"/>
        </xsl:element>
    </xsl:template>

    <xsl:template match="@* | text() | comment() | processing-instruction()">
        <xsl:copy/>
    </xsl:template>

</xsl:stylesheet>

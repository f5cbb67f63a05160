<?xml version="1.0" encoding="UTF-8"?>
<!-- Writes the style sheet of the description text of a published HTML site from the profile's description theme. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

    <xsl:output method="text" encoding="UTF-8"/>

    <xsl:template match="/html-publish">
        <xsl:apply-templates select="theme/description-theme/*"/>
    </xsl:template>

    <xsl:template match="description-theme/*">
        <xsl:variable name="selector">
            <xsl:choose>
                <xsl:when test="local-name() = 'normal'">.description</xsl:when>
                <xsl:when test="local-name() = 'anchor'">.description a</xsl:when>
                <xsl:when test="local-name() = 'anchor-hover'">.description a:hover</xsl:when>
                <xsl:otherwise>.description h<xsl:value-of select="substring-after(local-name(), 'heading')"/></xsl:otherwise>
            </xsl:choose>
        </xsl:variable>
<xsl:value-of select="$selector"/> {
    font-family: <xsl:value-of select="@name"/>;
    font-weight: <xsl:value-of select="@style"/>;
    font-size: <xsl:value-of select="@size"/>;
    color: #<xsl:value-of select="@color"/>;
}
</xsl:template>

</xsl:stylesheet>

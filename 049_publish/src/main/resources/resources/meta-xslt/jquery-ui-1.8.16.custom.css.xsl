<?xml version="1.0" encoding="UTF-8"?>
<!--
    Writes the widget theme style sheet of a published HTML site from the theme roller values of the
    profile. The background and icon images it names are made beside it from the textures and the
    icon sheet.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

    <xsl:output method="text" encoding="UTF-8"/>

    <xsl:template match="/html-publish">
        <xsl:variable name="t" select="theme/themeroller"/>
.ui-widget {
    font-family: <xsl:value-of select="$t/ffDefault"/>;
    font-weight: <xsl:value-of select="$t/fwDefault"/>;
    font-size: <xsl:value-of select="$t/fsDefault"/>;
}
.ui-corner-all { border-radius: <xsl:value-of select="$t/cornerRadius"/>; }
.ui-icon { width: 16px; height: 16px; background-image: url(images/ui-icons_<xsl:value-of select="$t/iconColorContent"/>_256x240.png); }
<xsl:call-template name="state"><xsl:with-param name="selector">.ui-widget-header</xsl:with-param><xsl:with-param name="state">Header</xsl:with-param></xsl:call-template>
<xsl:call-template name="state"><xsl:with-param name="selector">.ui-widget-content</xsl:with-param><xsl:with-param name="state">Content</xsl:with-param></xsl:call-template>
<xsl:call-template name="state"><xsl:with-param name="selector">.ui-state-default</xsl:with-param><xsl:with-param name="state">Default</xsl:with-param></xsl:call-template>
<xsl:call-template name="state"><xsl:with-param name="selector">.ui-state-hover</xsl:with-param><xsl:with-param name="state">Hover</xsl:with-param></xsl:call-template>
<xsl:call-template name="state"><xsl:with-param name="selector">.ui-state-active</xsl:with-param><xsl:with-param name="state">Active</xsl:with-param></xsl:call-template>
<xsl:call-template name="state"><xsl:with-param name="selector">.ui-state-highlight</xsl:with-param><xsl:with-param name="state">Highlight</xsl:with-param></xsl:call-template>
    </xsl:template>

    <!-- One widget state: border, background colour and texture, text and icon colour. -->
    <xsl:template name="state">
        <xsl:param name="selector"/>
        <xsl:param name="state"/>
        <xsl:variable name="t" select="/html-publish/theme/themeroller"/>
        <xsl:variable name="texture" select="$t/*[local-name() = concat('bgTexture', $state)]"/>
        <xsl:variable name="color" select="$t/*[local-name() = concat('bgColor', $state)]"/>
<xsl:value-of select="$selector"/> {
    border: 1px solid #<xsl:value-of select="$t/*[local-name() = concat('borderColor', $state)]"/>;
    background: #<xsl:value-of select="$color"/><xsl:if test="$texture != ''"> url(images/ui-bg_<xsl:value-of select="translate(substring-before(substring-after($texture, '_'), '.png'), '_', '-')"/>_<xsl:value-of select="$t/*[local-name() = concat('bgImgOpacity', $state)]"/>_<xsl:value-of select="$color"/>_1x100.png) repeat-x</xsl:if>;
    color: #<xsl:value-of select="$t/*[local-name() = concat('fc', $state)]"/>;
}
<xsl:value-of select="$selector"/> .ui-icon { background-image: url(images/ui-icons_<xsl:value-of select="$t/*[local-name() = concat('iconColor', $state)]"/>_256x240.png); }
</xsl:template>

</xsl:stylesheet>

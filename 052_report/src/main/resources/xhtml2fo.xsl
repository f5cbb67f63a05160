<?xml version="1.0" encoding="UTF-8"?>
<!--
    Turns the XHTML of a description into XSL-FO that is placed inside a block of the report.
    Only the body is converted; unknown elements pass on their content.
-->
<xsl:stylesheet version="1.0"
        xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
        xmlns:fo="http://www.w3.org/1999/XSL/Format"
        xmlns:h="http://www.w3.org/1999/xhtml"
        exclude-result-prefixes="h">

    <xsl:output method="xml" encoding="UTF-8" omit-xml-declaration="yes" indent="no"/>

    <xsl:template match="/">
        <fo:block>
            <xsl:choose>
                <xsl:when test="//body | //h:body">
                    <xsl:apply-templates select="(//body | //h:body)[1]/node()"/>
                </xsl:when>
                <xsl:otherwise>
                    <xsl:apply-templates select="node()"/>
                </xsl:otherwise>
            </xsl:choose>
        </fo:block>
    </xsl:template>

    <xsl:template match="head | h:head | script | h:script | style | h:style"/>

    <xsl:template match="p | h:p | div | h:div">
        <fo:block space-after="4pt">
            <xsl:call-template name="align"/>
            <xsl:apply-templates/>
        </fo:block>
    </xsl:template>

    <xsl:template match="br | h:br">
        <fo:block/>
    </xsl:template>

    <xsl:template match="hr | h:hr">
        <fo:block border-bottom-style="solid" border-bottom-width="0.5pt" space-after="4pt"/>
    </xsl:template>

    <xsl:template match="b | h:b | strong | h:strong">
        <fo:inline font-weight="bold"><xsl:apply-templates/></fo:inline>
    </xsl:template>

    <xsl:template match="i | h:i | em | h:em">
        <fo:inline font-style="italic"><xsl:apply-templates/></fo:inline>
    </xsl:template>

    <xsl:template match="u | h:u">
        <fo:inline text-decoration="underline"><xsl:apply-templates/></fo:inline>
    </xsl:template>

    <xsl:template match="s | h:s | strike | h:strike | del | h:del">
        <fo:inline text-decoration="line-through"><xsl:apply-templates/></fo:inline>
    </xsl:template>

    <xsl:template match="sub | h:sub">
        <fo:inline baseline-shift="sub" font-size="75%"><xsl:apply-templates/></fo:inline>
    </xsl:template>

    <xsl:template match="sup | h:sup">
        <fo:inline baseline-shift="super" font-size="75%"><xsl:apply-templates/></fo:inline>
    </xsl:template>

    <xsl:template match="code | h:code | tt | h:tt">
        <fo:inline font-family="monospace"><xsl:apply-templates/></fo:inline>
    </xsl:template>

    <xsl:template match="pre | h:pre">
        <fo:block font-family="monospace" white-space-collapse="false" linefeed-treatment="preserve" white-space-treatment="preserve" space-after="4pt">
            <xsl:apply-templates/>
        </fo:block>
    </xsl:template>

    <xsl:template match="blockquote | h:blockquote">
        <fo:block start-indent="1cm" space-after="4pt"><xsl:apply-templates/></fo:block>
    </xsl:template>

    <xsl:template match="span | h:span | font | h:font">
        <fo:inline><xsl:apply-templates/></fo:inline>
    </xsl:template>

    <xsl:template match="a | h:a">
        <xsl:choose>
            <xsl:when test="@href and not(starts-with(@href, '#'))">
                <fo:basic-link external-destination="url('{@href}')" color="blue" text-decoration="underline">
                    <xsl:apply-templates/>
                </fo:basic-link>
            </xsl:when>
            <xsl:otherwise>
                <fo:inline><xsl:apply-templates/></fo:inline>
            </xsl:otherwise>
        </xsl:choose>
    </xsl:template>

    <xsl:template match="h1 | h:h1 | h2 | h:h2 | h3 | h:h3 | h4 | h:h4 | h5 | h:h5 | h6 | h:h6">
        <xsl:variable name="level" select="number(substring(local-name(), 2))"/>
        <fo:block font-weight="bold" keep-with-next="always" space-before="6pt" space-after="3pt">
            <xsl:attribute name="font-size">
                <xsl:choose>
                    <xsl:when test="$level = 1">150%</xsl:when>
                    <xsl:when test="$level = 2">130%</xsl:when>
                    <xsl:when test="$level = 3">115%</xsl:when>
                    <xsl:otherwise>100%</xsl:otherwise>
                </xsl:choose>
            </xsl:attribute>
            <xsl:apply-templates/>
        </fo:block>
    </xsl:template>

    <xsl:template match="ul | h:ul | ol | h:ol">
        <fo:list-block provisional-distance-between-starts="0.6cm" provisional-label-separation="0.15cm" space-after="4pt">
            <xsl:apply-templates select="li | h:li"/>
        </fo:list-block>
    </xsl:template>

    <xsl:template match="li | h:li">
        <fo:list-item>
            <fo:list-item-label end-indent="label-end()">
                <fo:block>
                    <xsl:choose>
                        <xsl:when test="local-name(..) = 'ol'">
                            <xsl:number count="li | h:li" format="1."/>
                        </xsl:when>
                        <xsl:otherwise>&#x2022;</xsl:otherwise>
                    </xsl:choose>
                </fo:block>
            </fo:list-item-label>
            <fo:list-item-body start-indent="body-start()">
                <fo:block><xsl:apply-templates/></fo:block>
            </fo:list-item-body>
        </fo:list-item>
    </xsl:template>

    <xsl:template match="table | h:table">
        <fo:table table-layout="fixed" width="100%" border-collapse="collapse" space-after="4pt">
            <fo:table-body>
                <xsl:apply-templates select=".//tr | .//h:tr"/>
            </fo:table-body>
        </fo:table>
    </xsl:template>

    <xsl:template match="tr | h:tr">
        <fo:table-row>
            <xsl:apply-templates select="td | h:td | th | h:th"/>
        </fo:table-row>
    </xsl:template>

    <xsl:template match="td | h:td | th | h:th">
        <fo:table-cell border-style="solid" border-width="0.5pt" padding="2pt">
            <xsl:if test="@colspan">
                <xsl:attribute name="number-columns-spanned"><xsl:value-of select="@colspan"/></xsl:attribute>
            </xsl:if>
            <xsl:if test="@rowspan">
                <xsl:attribute name="number-rows-spanned"><xsl:value-of select="@rowspan"/></xsl:attribute>
            </xsl:if>
            <fo:block>
                <xsl:if test="local-name() = 'th'">
                    <xsl:attribute name="font-weight">bold</xsl:attribute>
                </xsl:if>
                <xsl:apply-templates/>
            </fo:block>
        </fo:table-cell>
    </xsl:template>

    <xsl:template match="img | h:img">
        <fo:external-graphic src="url('{@src}')" content-width="scale-to-fit" content-height="scale-to-fit">
            <xsl:if test="@width">
                <xsl:attribute name="width"><xsl:value-of select="@width"/>px</xsl:attribute>
                <xsl:attribute name="content-width"><xsl:value-of select="@width"/>px</xsl:attribute>
            </xsl:if>
            <xsl:if test="@height">
                <xsl:attribute name="height"><xsl:value-of select="@height"/>px</xsl:attribute>
                <xsl:attribute name="content-height"><xsl:value-of select="@height"/>px</xsl:attribute>
            </xsl:if>
        </fo:external-graphic>
    </xsl:template>

    <xsl:template name="align">
        <xsl:choose>
            <xsl:when test="contains(@style, 'text-align: center') or @align = 'center'">
                <xsl:attribute name="text-align">center</xsl:attribute>
            </xsl:when>
            <xsl:when test="contains(@style, 'text-align: right') or @align = 'right'">
                <xsl:attribute name="text-align">end</xsl:attribute>
            </xsl:when>
        </xsl:choose>
    </xsl:template>

</xsl:stylesheet>

<?xml version="1.0" encoding="UTF-8"?>
<!--
    Builds the XSL-FO of a PDF export: one page per model, with the model title above the picture
    of the model. The pictures are the SVG files named after the model UUIDs in the svg folder.
-->
<xsl:stylesheet version="1.0"
        xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
        xmlns:fo="http://www.w3.org/1999/XSL/Format">

    <xsl:output method="xml" encoding="UTF-8" indent="yes"/>

    <xsl:template match="/pdf-export">
        <fo:root>
            <fo:layout-master-set>
                <fo:simple-page-master master-name="model-page"
                        page-width="{layout/page-width}"
                        page-height="{layout/page-height}"
                        margin-left="{layout/margin-left}"
                        margin-right="{layout/margin-right}"
                        margin-top="{layout/margin-top}"
                        margin-bottom="{layout/margin-bottom}">
                    <fo:region-body margin-top="1cm"/>
                    <fo:region-before extent="1cm"/>
                </fo:simple-page-master>
            </fo:layout-master-set>
            <xsl:apply-templates select="content/models/model"/>
        </fo:root>
    </xsl:template>

    <xsl:template match="model">
        <fo:page-sequence master-reference="model-page">
            <fo:static-content flow-name="xsl-region-before">
                <fo:block font-family="sans-serif" font-size="12pt" font-weight="bold">
                    <xsl:value-of select="title"/>
                </fo:block>
            </fo:static-content>
            <fo:flow flow-name="xsl-region-body">
                <fo:block text-align="center">
                    <fo:external-graphic src="url('svg/{uuid}.svg')"
                            content-width="scale-down-to-fit" content-height="scale-down-to-fit"
                            width="100%" height="100%" scaling="uniform"/>
                </fo:block>
            </fo:flow>
        </fo:page-sequence>
    </xsl:template>

</xsl:stylesheet>

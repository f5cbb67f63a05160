<?xml version="1.0" encoding="UTF-8"?>
<!--
    Writes the custom publishing configuration of an HTML site from the HTML profile, read in the
    configuration namespace. The content settings are taken from the profile; the steps write the
    model and symbol XML, render the model images, make a page per model and a page listing the
    models, write the search index of titles and descriptions when the page has a search field,
    remove the working files and give the pages folder its published name.
-->
<xsl:stylesheet version="1.0"
        xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
        xmlns:c="http://www.2c8.com/ns/custom_export/config"
        xmlns="http://www.2c8.com/ns/custom_export/config"
        exclude-result-prefixes="c">

    <xsl:output method="xml" encoding="UTF-8" indent="yes"/>

    <xsl:param name="pages"/>
    <xsl:param name="watermark" select="'false'"/>

    <xsl:template match="/c:html-publish">
        <export version="2">
            <settings>
                <languages include-all-languages="false">
                    <xsl:for-each select="c:languages/c:language">
                        <language><xsl:value-of select="@uuid"/></language>
                    </xsl:for-each>
                </languages>
                <xsl:copy-of select="c:included-models | c:included-documents | c:layers"/>
            </settings>
            <steps>
                <models>
                    <target>pages/xml/models</target>
                    <target-rel-url>pages/xml/models</target-rel-url>
                    <extension-document-icons>pages/images/extension-document-icons</extension-document-icons>
                </models>
                <symbols>
                    <target>pages/xml/symbols</target>
                    <target-rel-url>pages/xml/symbols</target-rel-url>
                    <extension-document-icons>pages/images/extension-document-icons</extension-document-icons>
                </symbols>
                <render-png>
                    <target>pages/images/models</target>
                    <language>%custom-export.default-language.uuid%</language>
                    <background-color><xsl:value-of select="c:theme/c:model-background-color"/></background-color>
                    <draw-shadows><xsl:value-of select="c:theme/c:draw-shadows"/></draw-shadows>
                    <watermark><xsl:value-of select="$watermark"/></watermark>
                </render-png>
                <index>
                    <source-dir>pages/xml/models</source-dir>
                    <target-file>pages/xml/models.xml</target-file>
                </index>
                <transform>
                    <input>pages/xml/models/.*\.xml</input>
                    <template>xslt/model.xsl</template>
                    <output>pages/models/%name%.html</output>
                    <parameter>
                        <key>language</key>
                        <value>%custom-export.default-language.uuid%</value>
                    </parameter>
                </transform>
                <transform>
                    <input>pages/xml/models.xml</input>
                    <template>xslt/menu.xsl</template>
                    <output>pages/menu.html</output>
                    <parameter>
                        <key>language</key>
                        <value>%custom-export.default-language.uuid%</value>
                    </parameter>
                    <parameter>
                        <key>title</key>
                        <value><xsl:value-of select="c:translations/c:entry[c:key = 'MODELS']/c:translation[1]"/></value>
                    </parameter>
                </transform>
                <xsl:if test="c:layout/c:showSearchField = 'true'">
                    <search-index>
                        <target>pages/search</target>
                        <show-model-prefix><xsl:value-of select="c:layout/c:useModelPrefix"/></show-model-prefix>
                        <show-object-prefix><xsl:value-of select="c:layout/c:useObjectPrefix"/></show-object-prefix>
                        <show-document-prefix><xsl:value-of select="c:layout/c:useDocumentPrefix"/></show-document-prefix>
                    </search-index>
                </xsl:if>
                <remove>pages/xml</remove>
                <remove>xslt</remove>
                <remove>html-profile</remove>
                <remove>config.xml</remove>
                <move>
                    <source>pages</source>
                    <target><xsl:value-of select="$pages"/></target>
                </move>
            </steps>
        </export>
    </xsl:template>

</xsl:stylesheet>

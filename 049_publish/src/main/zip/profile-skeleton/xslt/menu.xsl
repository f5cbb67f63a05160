<?xml version="1.0" encoding="UTF-8"?>
<!--
    Writes the list of the models of a published HTML site from the index of the model XML files,
    each entry a link that opens the model's page beside the list.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

    <xsl:output method="html" encoding="UTF-8" indent="yes"/>

    <xsl:param name="language"/>
    <xsl:param name="title"/>

    <xsl:template match="/index">
        <html>
            <head>
                <meta charset="UTF-8"/>
                <title><xsl:value-of select="$title"/></title>
                <link rel="stylesheet" type="text/css" href="css/custom-theme/jquery-ui-1.8.16.custom.css"/>
                <link rel="stylesheet" type="text/css" href="css/mt.site.css"/>
            </head>
            <body class="ui-widget">
                <div class="page">
                    <h3><xsl:value-of select="$title"/></h3>
                    <ul class="models">
                        <xsl:for-each select="model">
                            <xsl:sort select="title/language[@id = $language]"/>
                            <li><a href="models/{@ref}.html" target="content"><xsl:value-of select="title/language[@id = $language]"/></a></li>
                        </xsl:for-each>
                    </ul>
                </div>
            </body>
        </html>
    </xsl:template>

</xsl:stylesheet>

<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <module>
      <screen id="newslist">
        <title label="News"/>
        <list>
          <xsl:for-each select="rss/channel/item">
            <item label="{title}" selectable="false"/>
          </xsl:for-each>
        </list>
      </screen>
    </module>
  </xsl:template>
</xsl:stylesheet>

<?xml version="1.0" encoding="UTF-8"?>
<!-- Final Draft (.fdx) to the HTML that the Fountain renderer writes: each paragraph becomes a
     <p> whose class is its type, lower-cased with '-' for ' ' (Scene Heading: scene-heading). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="no"/>

  <xsl:template match="/">
    <html>
      <head>
        <meta name="viewport" content="width=device-width, maximum-scale=4"/>
        <link rel="alternative stylesheet" disabled="true" media="print" type="text/css" href="file:///android_asset/css/Print.css" id="paper" title="paper"/>
        <link rel="stylesheet" type="text/css" media="screen" href="file:///android_asset/css/ScriptCSS.css" id="view" title="view"/>
      </head>
      <xsl:comment>endofstyle</xsl:comment>
      <body>
        <article>
          <section>
            <xsl:if test="FinalDraft/TitlePage/Content/Paragraph">
              <div id="script-title">
                <xsl:apply-templates select="FinalDraft/TitlePage/Content/Paragraph"/>
              </div>
            </xsl:if>
            <xsl:apply-templates select="FinalDraft/Content/Paragraph"/>
          </section>
        </article>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="Paragraph[DualDialogue]">
    <div class="dual-dialogue">
      <div class="dual-dialogue-left">
        <xsl:apply-templates select="DualDialogue/Paragraph[count(preceding-sibling::Paragraph[@Type='Character']) + number(@Type='Character') &lt; 2]"/>
      </div>
      <div class="dual-dialogue-right">
        <xsl:apply-templates select="DualDialogue/Paragraph[count(preceding-sibling::Paragraph[@Type='Character']) + number(@Type='Character') &gt;= 2]"/>
      </div>
    </div>
  </xsl:template>

  <xsl:template match="Paragraph">
    <p class="{translate(@Type, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ ', 'abcdefghijklmnopqrstuvwxyz-')}{substring(' center', 1, 7 * (@Alignment = 'Center'))}">
      <xsl:if test="@Number">
        <span class="scene-number-left"><xsl:value-of select="@Number"/></span>
      </xsl:if>
      <xsl:apply-templates select="Text"/>
      <xsl:if test="@Number">
        <span class="scene-number-right"><xsl:value-of select="@Number"/></span>
      </xsl:if>
    </p>
  </xsl:template>

  <xsl:template match="Text[normalize-space(@Style) != '']">
    <span class="{normalize-space(concat(substring('bold', 1, 4 * contains(@Style, 'Bold')), ' ', substring('italic', 1, 6 * contains(@Style, 'Italic')), ' ', substring('underline', 1, 9 * contains(@Style, 'Underline'))))}"><xsl:value-of select="."/></span>
  </xsl:template>
</xsl:stylesheet>

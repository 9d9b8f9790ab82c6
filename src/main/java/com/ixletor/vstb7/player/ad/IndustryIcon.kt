package com.ixletor.vstb7.player.ad

/**
 * An industry icon of a VAST ad (see [AdVASTProperties.industryIcons]).
 */
class IndustryIcon

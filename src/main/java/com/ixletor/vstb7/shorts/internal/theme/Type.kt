package com.ixletor.vstb7.shorts.internal.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

internal class Type {
    internal companion object {
        val bodyMedium: TextStyle = TextStyle(
            fontFamily = FontFamily.Default,
            fontWeight = FontWeight.Normal,
            lineHeight = 16.sp,
            letterSpacing = 0.5.sp,
            fontSize = 12.5.sp,
            textAlign = TextAlign.Center
        )

        /**
         * letterSpacing is the Int 0.sp, where the other styles give a Double.
         */
        val bodySmall: TextStyle = TextStyle(
            fontFamily = FontFamily.Default,
            fontWeight = FontWeight.Normal,
            fontSize = 11.sp,
            lineHeight = 16.sp,
            letterSpacing = 0.sp,
            textAlign = TextAlign.Center
        )

        /**
         * Passes no textAlign, so unlike the other styles it keeps TextStyle's default. It also uses
         * FontWeight.Medium where the others use FontWeight.Normal.
         */
        val bodyLarge: TextStyle = TextStyle(
            fontFamily = FontFamily.Default,
            fontWeight = FontWeight.Medium,
            fontSize = 16.sp,
            lineHeight = 24.sp,
            letterSpacing = 0.5.sp
        )


        val titleMedium: TextStyle = TextStyle(
            fontFamily = FontFamily.Default,
            fontWeight = FontWeight.Normal,
            fontSize = 18.sp,
            lineHeight = 21.sp,
            letterSpacing = 0.5.sp,
            textAlign = TextAlign.Center
        )

    }
}

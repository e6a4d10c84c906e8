package com.qualafen.passwordmanager.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualafen.passwordmanager.ui.theme.LocalSVFonts
import com.qualafen.passwordmanager.ui.theme.LocalSVPalette

// One selectable option: a radio button followed by a title and a smaller subtitle.
@Composable
private fun ModeRow(
    selected: Boolean,
    onSelect: () -> Unit,
    title: String,
    sub: String,
) {
    val p = LocalSVPalette.current
    val f = LocalSVFonts.current
    // Padding comes last so it sits inside the border, and the whole card, padding included, can
    // be tapped. Only the border colour changes to show the selected row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onSelect)
            .background(
                p.card,
                RoundedCornerShape(10.dp),
            )
            .border(1.dp, if (selected) p.border2 else p.border, RoundedCornerShape(10.dp))
            .padding(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The radio button is given the same onSelect as the row, because it handles its own taps
        // and would not pass them to the row's click handler.
        RadioButton(selected = selected, onClick = onSelect)
        Spacer(Modifier.width(4.dp))
        Column {
            Text(title, fontSize = 13.sp, color = p.text)
            Text(sub, fontFamily = f.mono, fontSize = 10.sp, color = p.text3)
        }
    }
}

package com.velvalix.drawanywhere.Util

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.velvalix.drawanywhere.View.BottomSheetMode
import com.velvalix.drawanywhere.View.SheetPanel
import com.velvalix.drawanywhere.View.DrawTool

/** The tools sheet's state, shared by the sheet and the drawing screen for the app's lifetime. */
object BottomSheetState {
    val activePanel: MutableState<SheetPanel> = mutableStateOf(SheetPanel.None)
    val currentTool: MutableState<DrawTool> = mutableStateOf(DrawTool.PEN)
    val fadingInkEnabled: MutableState<Boolean> = mutableStateOf(false)
    val gridEnabled: MutableState<Boolean> = mutableStateOf(false)
    val sheetMode: MutableState<BottomSheetMode> = mutableStateOf(BottomSheetMode.STANDARD)
}

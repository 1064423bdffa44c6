package jp.co.melnetec.vrstatemetacamera.ui.screen

// --- enum 定義 ---
internal enum class Corner { TopLeft, TopRight, BottomLeft, BottomRight }

/*
 * Holds the route strings shared by the NavHost registrations and navigate calls. Each value must
 * be unique, so that every route leads to only one screen.
 */
package jp.co.melnetec.vrstatemetacamera.navigation

/**
 * ナビゲーション用のルート定数を定義
 */
object NavRoutes {
    const val HOME = "home"
    const val IMAGEPREVIEW = "imagepreview"
    const val CUSTOMER = "customer"
    const val DEVICEMANAGE = "devicemanage"
    const val DEVICESELECT = "deviceselect"
    const val IMAGECROP = "imagecrop"
    const val QRSCAN = "qrscan"
    const val ABOUT = "about"
    const val PRIVACYPOLICY = "privacypolicy"
}

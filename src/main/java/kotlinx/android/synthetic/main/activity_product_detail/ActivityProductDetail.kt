/*
 * Stands in for the view properties that the kotlin-android-extensions plugin generated for
 * res/layout/activity_product_detail.xml: the plugin cannot load into the Maven Kotlin compiler
 * (see ANDROID-BUILD.md). One property per view id that ProductDetailActivity uses through
 * `import kotlinx.android.synthetic.main.activity_product_detail.*`,
 * typed as the view in the layout.
 */
package kotlinx.android.synthetic.main.activity_product_detail

import android.app.Activity
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.Spinner

import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import com.rallador.seller.R

/**
 * Every property here looks its view up afresh on each read. Code that reads one many times in a
 * loop repeats the search of the view tree each time, and can keep the result in a local instead.
 */
val Activity.btnAddUpdate: Button get() = findViewById(R.id.btnAddUpdate)!!
val Activity.btnEditDoneDescription: Button get() = findViewById(R.id.btnEditDoneDescription)!!
val Activity.btnMainImage: Button get() = findViewById(R.id.btnMainImage)!!
val Activity.btnOtherImages: Button get() = findViewById(R.id.btnOtherImages)!!
/**
 * The receiver is any Activity, so these compile on every screen that imports the package. They
 * succeed only on a screen whose content view holds these ids; elsewhere the !! throws.
 */
val Activity.edtCategory: EditText get() = findViewById(R.id.edtCategory)!!
val Activity.edtDescription: EditText get() = findViewById(R.id.edtDescription)!!
val Activity.edtFssaiLicNo: EditText get() = findViewById(R.id.edtFssaiLicNo)!!
val Activity.edtLooseStock: EditText get() = findViewById(R.id.edtLooseStock)!!
val Activity.edtMadeIn: EditText get() = findViewById(R.id.edtMadeIn)!!
val Activity.edtManufacturer: EditText get() = findViewById(R.id.edtManufacturer)!!
val Activity.edtMetaDescription: EditText get() = findViewById(R.id.edtMetaDescription)!!
val Activity.edtMetaKeyWords: EditText get() = findViewById(R.id.edtMetaKeyWords)!!
val Activity.edtMetaTags: EditText get() = findViewById(R.id.edtMetaTags)!!
val Activity.edtProductName: EditText get() = findViewById(R.id.edtProductName)!!
val Activity.edtReturnDays: EditText get() = findViewById(R.id.edtReturnDays)!!
val Activity.edtStandardDeliveryPlace: EditText get() = findViewById(R.id.edtStandardDeliveryPlace)!!
val Activity.edtSubCategory: EditText get() = findViewById(R.id.edtSubCategory)!!
val Activity.edtTax: EditText get() = findViewById(R.id.edtTax)!!
/**
 * The view under this id must be an ImageView; a different view class fails the cast when the
 * property is read, not when the layout is inflated.
 */
val Activity.imgMainImage: ImageView get() = findViewById(R.id.imgMainImage)!!
val Activity.lytLocalDeliveryPlaces: LinearLayout get() = findViewById(R.id.lytLocalDeliveryPlaces)!!
/**
 * LytProgressBar and progressBar are separate ids with separate types, FrameLayout and
 * ProgressBar, so reading one never returns the other.
 */
val Activity.lytProgressBar: FrameLayout get() = findViewById(R.id.lytProgressBar)!!
val Activity.lytReturnDays: LinearLayout get() = findViewById(R.id.lytReturnDays)!!
val Activity.lytSelectedPinCodes: LinearLayout get() = findViewById(R.id.lytSelectedPinCodes)!!
val Activity.lytStandardDeliveryPlace: LinearLayout get() = findViewById(R.id.lytStandardDeliveryPlace)!!
val Activity.lytStatus: LinearLayout get() = findViewById(R.id.lytStatus)!!
val Activity.lytStock: LinearLayout get() = findViewById(R.id.lytStock)!!
val Activity.lytTillStatus: LinearLayout get() = findViewById(R.id.lytTillStatus)!!
val Activity.nestedScrollView: NestedScrollView get() = findViewById(R.id.nestedScrollView)!!
val Activity.progressBar: ProgressBar get() = findViewById(R.id.progressBar)!!
val Activity.radioGroupType: RadioGroup get() = findViewById(R.id.radioGroupType)!!
/**
 * This recyclerView has the same name and id as the property in the pickup-location package. A
 * file that star-imports both packages gets an ambiguous reference wherever it uses the name.
 */
val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)!!
val Activity.recyclerViewOtherImages: RecyclerView get() = findViewById(R.id.recyclerViewOtherImages)!!
val Activity.recyclerViewSelectedPinCodes: RecyclerView get() = findViewById(R.id.recyclerViewSelectedPinCodes)!!
val Activity.spinnerDeliveryPlaces: Spinner get() = findViewById(R.id.spinnerDeliveryPlaces)!!
val Activity.spinnerLooseMeasurement: Spinner get() = findViewById(R.id.spinnerLooseMeasurement)!!
val Activity.spinnerProductType: Spinner get() = findViewById(R.id.spinnerProductType)!!
val Activity.spinnerShippingType: Spinner get() = findViewById(R.id.spinnerShippingType)!!
val Activity.spinnerStatus: Spinner get() = findViewById(R.id.spinnerStatus)!!
val Activity.spinnerTillStatus: Spinner get() = findViewById(R.id.spinnerTillStatus)!!
/**
 * Both switches are read as androidx SwitchCompat, so the layout must use that class under these
 * ids; a framework Switch there fails the cast.
 */
val Activity.switchIsCancellable: SwitchCompat get() = findViewById(R.id.switchIsCancellable)!!
val Activity.switchIsReturnable: SwitchCompat get() = findViewById(R.id.switchIsReturnable)!!
val Activity.webView: WebView get() = findViewById(R.id.webView)!!

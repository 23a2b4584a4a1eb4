/*
 * Holds the shared keys used to build API requests, read JSON replies, store session values and
 * fill the filter and sort pickers. Most members are compile-time constants, which are inlined
 * where they are used. SETTING_CURRENCY_SYMBOL and LANGUAGE are mutable and shared across the
 * process, so a write to either one changes what every later reader sees. filterValues is built
 * when the object is initialized, which calls ApiConfig.toTitleCase at that moment.
 */
package com.rallador.seller.helper

object Constant {
    /**
     * Mutable and shared by every reader; it keeps its initial value until some code assigns it.
     */
    var SETTING_CURRENCY_SYMBOL: String = ""

    //DashBoard
    const val TOTAL_SALE: String = "total_sale"

    //Order Status
    const val RECEIVED: String = "received"
    const val PROCESSED: String = "processed"

    //Status
    const val AVAILABLE: String = "Available"
    const val SOLD_OUT_TEXT: String = "Sold Out"
    const val LOW_STOCK: String = "low_stock"
    /**
     * Private, so it is reachable from outside only as an entry of filterValues.
     */
    private const val LOW_STOCK_TEXT: String = "Low Stock"

    /**
     * Private and used only to build the first filter entry.
     */
    private const val ALL: String = "all"
    /**
     * A picker that reports the chosen position gets 0 for the title-cased ALL entry, 1 for
     * SOLD_OUT_TEXT and 2 for LOW_STOCK_TEXT, so reordering this array changes what each index
     * means.
     */
    val filterValues: Array<CharSequence> = arrayOf(ApiConfig.toTitleCase(ALL), SOLD_OUT_TEXT, LOW_STOCK_TEXT)

    /**
     * Each label has a leading and trailing space, so an equality check against trimmed text won't
     * match; positions run 0 to 3 in the order written.
     */
    val sortValues: Array<CharSequence> = arrayOf(" Newest to Oldest ", " Oldest to Newest ", " Price Highest to Lowest ", " Price Lowest to Highest ")
    const val AMOUNT: String = "amount"
    const val GetVal: String = "1"

    const val BASE_URL: String = "https://seller-shop.example/"
    const val SUB_URL: String = "seller/"
    /**
     * A compile-time concatenation of BASE_URL, SUB_URL and the script path, so changing either
     * prefix moves every request built on MAIN_URL.
     */
    const val MAIN_URL: String = BASE_URL + SUB_URL + "api/api-v1.php"
    const val AccessKey: String = "accesskey"
    /**
     * AccessKey names the request parameter and AccessKeyVal supplies its value; the two are sent
     * as a pair.
     */
    const val AccessKeyVal: String = "YOUR_ACCESS_KEY"

    const val AUTHORIZATION: String = "Authorization"
    const val DATA: String = "data"
    const val ERROR: String = "error"
    const val MESSAGE: String = "message"
    const val TOTAL: String = "total"
    const val IS_USER_LOGIN: String = "is_user_login"
    const val JWT_KEY: String = "YOUR_JWT_SECRET"
    /**
     * Mutable, and it starts as "en" until some code assigns it.
     */
    var LANGUAGE: String = "en"

    //APIS
    const val LOGIN: String = "login"
    const val FCM_ID: String = "fcm_id"
    const val UPDATE_SELLER_FCM_ID: String = "update_seller_fcm_id"
    const val NEW: String = "new"
    const val OLD: String = "old"
    const val LOW: String = "low"
    const val HIGH: String = "high"
    const val ID: String = "id"
    const val MOBILE: String = "mobile"
    const val PASSWORD: String = "password"
    const val GET_ORDERS: String = "get_orders"
    const val VIEW_ORDER_OTP: String = "view_order_otp"
    const val GET_REQUESTS: String = "get_requests"
    const val SEND_REQUEST: String = "send_request"
    const val PICKUP_LOCATION: String = "pickup_location"
    const val GET_PICKUP_LOCATION: String = "get_pickup_location"
    const val ADD_PICKUP_LOCATION: String = "add_pickup_location"
    const val STATUS: String = "status"
    const val DISCOUNTED_PRICE: String = "discounted_price"
    const val STOCK: String = "stock"
    const val PRICE: String = "price"
    const val ADDRESS: String = "address"
    const val ADDRESS2: String = "address_2"
    const val STORE_NAME: String = "store_name"
    const val SELLER: String = "seller"
    const val BALANCE: String = "balance"
    const val GET_SELLER_BY_ID: String = "get_seller_by_id"
    const val TOTAL_ORDERS: String = "total_orders"
    const val TOTAL_PRODUCTS: String = "total_products"
    const val TOTAL_SOLD_OUT_PRODUCTS: String = "total_sold_out_products"
    const val TOTAL_LOW_STOCK_COUNT: String = "total_low_stock_count"
    const val DELIVERY_PLACES: String = "delivery_places"
    const val LATITUDE: String = "latitude"
    const val LONGITUDE: String = "longitude"
    const val MEASUREMENT: String = "measurement"
    const val INDICATOR: String = "indicator"
    const val CURRENCY: String = "currency"
    const val maintenance: String = "maintenance"
    const val LOGO: String = "logo"

    //GetSet Data
    const val ADD_PRODUCTS: String = "add_products"
    const val UPDATE_PRODUCTS: String = "update_products"
    const val DELETE_VARIANT: String = "delete_variant"
    const val GET_PRODUCTS: String = "get_products"
    const val GET_SUB_CATEGORIES: String = "get_subcategories"
    const val GET_CATEGORIES: String = "get_categories"
    const val GET_TAXES: String = "get_taxes"
    const val GET_SLUG: String = "get_slug"

    const val EMAIL: String = "email"

    const val COUNTRY: String = "country"
    const val STATE: String = "state"
    const val CITY: String = "city"

    const val MANUFACTURER: String = "manufacturer"
    const val MADE_IN: String = "made_in"
    const val IMAGE: String = "image"
    /**
     * The trailing [] in the field name lets several files be sent under one form key, each part
     * added with this same name.
     */
    const val OTHER_IMAGES: String = "other_images[]"

    const val NAME: String = "name"
    const val CATEGORY_ID: String = "category_id"
    const val SUB_CATEGORY_ID: String = "subcategory_id"
    const val DESCRIPTION: String = "description"
    const val TYPE: String = "type"
    const val FROM: String = "from"
    const val STOCK_UNIT_ID: String = "stock_unit_id"
    const val BREADTH: String = "breadth"
    const val HEIGHT: String = "height"
    const val LENGTH: String = "length"
    const val WEIGHT: String = "weight"
    const val DELIVERY_BOY_ID: String = "delivery_boy_id"
    const val TYPE_ID: String = "type_id"

    const val META_DESCRIPTION: String = "meta_description"
    const val META_KEYWORDS: String = "meta_keywords"
    const val META_TAGS: String = "meta_tags"
    const val FILTER: String = "filter"
    const val LIMIT: String = "limit"
    const val OFFSET: String = "offset"
    const val SORT: String = "sort"
    const val SHOW: String = "show"
    const val HIDE: String = "hide"
    const val CUSTOMER_PRIVACY: String = "customer_privacy"
    const val SERVE_FOR: String = "serve_for"
    const val ORDER_ID: String = "order_id"
    const val GET_DELIVERY_BOYS: String = "get_delivery_boys"
    const val SUB_TOTAL: String = "subtotal"
    const val SHIPPING_TYPE: String = "shipping_type"

    const val PRODUCT_ID: String = "product_id"
    const val PRODUCT_VARIANT_ID: String = "product_variant_id"
    const val VARIANT_ID: String = "variant_id"
    const val SELLER_ID: String = "seller_id"
    const val CANCELABLE_STATUS: String = "cancelable_status"
    const val CANCELLED: String = "cancelled"
    const val ORDER_ITEM_ID: String = "order_item_id"

    const val DELIVERED: String = "delivered"
    const val SHIPPED: String = "shipped"
    const val RETURNED: String = "returned"
    const val TRACK_ORDER: String = "track_order"
    const val RETURN_STATUS: String = "return_status"

    /**
     * The stock status value sent or compared as a key, separate from SOLD_OUT_TEXT, which is what
     * is shown to the user.
     */
    const val SOLD_OUT: String = "out_stock"
    const val TAX_ID: String = "tax_id"
    const val RETURN_DAYS: String = "return_days"
    const val HSN_CODE: String = "hsn_code"
    const val FSSAI_LIC_NO: String = "fssai_lic_no"
    /**
     * SELLER_POLICY and SELLER_TERMS are complete page addresses, not request keys, and are not
     * built from BASE_URL.
     */
    const val SELLER_POLICY: String = "https://seller-shop.example/seller-play-store-privacy-policy.php"
    const val SELLER_TERMS: String = "https://seller-shop.example/seller-play-store-terms-conditions.php"
    const val MEASUREMENT_UNIT_ID: String = "measurement_unit_id"
    const val SEARCH: String = "search"
    const val DELETE_VARIANT_IMAGES: String = "delete_variant_images"
    /**
     * Holds a plain name without the [] suffix that OTHER_IMAGES carries.
     */
    const val VARIANT_OTHER_IMAGES: String = "images"
    const val DELETE_OTHER_IMAGES: String = "delete_other_images"
    const val CHANGE_STATUS: String = "change_status"


    /**
     * Both limits hold ten, one as an Int and one as a String, so changing one leaves the other as
     * it was.
     */
    const val LOAD_ITEM_LIMIT: Int = 10
    const val PRODUCT_LOAD_LIMIT: String = "10"


    const val START_DATE: String = "start_date"
    const val END_DATE: String = "end_date"

    const val CANCEL_ORDER: String = "cancle_order"
    const val SEND_PICKUP_REQUEST: String = "send_pickup_request"
    const val TILL_STATUS: String = "till_status"
    const val ORDER_ITEM_IDs: String = "order_item_ids"
    const val CREATE_SHIPROCKET_ORDER: String = "create_shiprocket_order"
    const val UPDATED_BALANCE: String = "updated_balance"
    const val UPDATE_ORDER_STATUS: String = "update_order_status"

    //Shiprocket APIs
    const val GENERATE_AWB: String = "generate_awb"
    const val SHIPMENT_ID: String = "shipment_id"
    const val ASSIGN_DELIVERY_BOY: String = "assign_delivery_boy"
    const val PHONE: String = "phone"
    /**
     * Holds the same value as PICKUP_LOCATION, so both constants name the same request field.
     */
    const val PICKUP_NAME: String = "pickup_location"
    const val GET_PINCODES: String = "get_pincodes"
    const val GET_UNITS: String = "get_units"
    const val GET_SHIPPING_TYPE: String = "get_shipping_type"
    const val PINCODE_ID: String = "pincode_id"
    const val PIN_CODE: String = "pin_code"
    const val GET_FINANCIAL_STATISTICS: String = "get_financial_statistics"
    const val PICKUP_LOCATIONS: String = "pickup_locations"
    const val PINCODES: String = "pincodes"

}

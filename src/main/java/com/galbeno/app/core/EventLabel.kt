/*
 * Lists the categories a detection's label can take, and each constant carries a fixed Persian
 * display string in its fa field.
 */
package com.galbeno.app.core

enum class EventLabel(val fa: String) {
    HUMAN("انسانی"),
    AIRCRAFT("هواپیما"),
    HELICOPTER("بالگرد"),
    EXPLOSION("صدای انفجار؛ منبع نامشخص"),
    UNCLASSIFIED("خطر طبقه\u200cبندی\u200cنشده"),
    SENSITIVE("رویداد حساس"),
    ROTOR_PATTERN("الگوی مشکوک موتور/ملخ"),
    MISSILE("موشک"),
    DRONE("پهپاد"),
    QUADCOPTER("کوادکوپتر"),
    BOMB("بمب"),
}

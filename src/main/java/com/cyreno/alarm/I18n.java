/*
 * Translates fixed English interface strings into Hindi or Urdu from two in-memory tables built
 * once when the class loads. The English text itself is the lookup key, so callers pass the
 * literal they would otherwise display and get it back unchanged when no translation applies. The
 * language code comes from Prefs on every call, so a language change takes effect on the next
 * lookup without rebuilding anything. Helpers also report whether Urdu is selected, detect
 * Arabic-script characters in arbitrary text, and set a view's layout and text direction.
 */
package com.cyreno.alarm;

import android.content.Context;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/** Offline app/content localisation; English remains the default source language. */
final class I18n {
    /**
     * Keyed by the exact English string, including case and spacing, so "Settings" and "SETTINGS"
     * are separate entries.
     */
    private static final Map<String, String> HI = new HashMap<>();
    private static final Map<String, String> UR = new HashMap<>();
    static {
        put("Reset to CyreNo default", "CyreNo की डिफ़ॉल्ट धुन लगाएँ", "CyreNo کی ڈیفالٹ دُھن لگائیں");
        put("Settings", "सेटिंग्स", "ترتیبات");
        put("ALARM", "अलार्म", "الارم");
        put("RECORDS", "रिकॉर्ड", "ریکارڈز");
        put("SETTINGS", "सेटिंग्स", "ترتیبات");
        put("NEXT ALARM", "अगला अलार्म", "اگلا الارم");
        put("No alarm scheduled", "कोई अलार्म सेट नहीं है", "کوئی الارم مقرر نہیں");
        put("Edit alarm", "अलार्म बदलें", "الارم تبدیل کریں");
        put("+  Add alarm", "+  अलार्म जोड़ें", "+  الارم لگائیں");
        put("Turn off", "बंद करें", "بند کریں");
        put("Wake-up mission", "जागने का मिशन", "جاگنے کا مشن");
        put("Scan acrylic tag", "एक्रिलिक टैग स्कैन करें", "ایکریلک ٹیگ اسکین کریں");
        put("Tap registered NFC tag", "रजिस्टर्ड NFC टैग टैप करें", "رجسٹرڈ NFC ٹیگ ٹیپ کریں");
        put("Not connected", "कनेक्ट नहीं है", "منسلک نہیں");
        put("Ready", "तैयार", "تیار");
        put("Dark appearance", "डार्क मोड", "ڈارک موڈ");
        put("Deep navy with warm gold", "डीप नेवी और गोल्ड", "گہرا نیوی اور سنہری");
        put("Language", "भाषा", "زبان");
        put("Alarm sound", "अलार्म की आवाज़", "الارم کی آواز");
        put("Choose ringtone", "रिंगटोन चुनें", "رِنگ ٹون منتخب کریں");
        put("CyreNo acrylic tag", "CyreNo एक्रिलिक टैग", "CyreNo ایکریلک ٹیگ");
        put("Tag connected", "टैग कनेक्ट है", "ٹیگ منسلک ہے");
        put("Configure tag", "टैग कॉन्फ़िगर करें", "ٹیگ ترتیب دیں");
        put("Replace / re-enroll tag", "टैग बदलें / दोबारा जोड़ें", "ٹیگ تبدیل / دوبارہ رجسٹر کریں");
        put("Done", "हो गया", "مکمل");
        put("Cancel", "रद्द करें", "منسوخ");
        put("Save alarm", "अलार्म सेव करें", "الارم محفوظ کریں");
        put("Choose alarm time", "अलार्म का समय चुनें", "الارم کا وقت منتخب کریں");
        put("SET FAJR ALARM", "फ़ज्र अलार्म सेट करें", "فجر الارم مقرر کریں");
        put("TIME FOR FAJR", "फ़ज्र का समय", "فجر کا وقت");
        put("Scan room marker", "टैग स्कैन करें", "ٹیگ اسکین کریں");
        put("This is not your saved NFC key", "यह आपका सेव किया NFC टैग नहीं है", "یہ آپ کا محفوظ NFC ٹیگ نہیں");
        put("Back to alarm", "अलार्म पर वापस जाएँ", "الارم پر واپس");
        put("Your Fajr consistency", "आपकी फ़ज्र निरंतरता", "آپ کی فجر پابندی");
        put("Progress without pressure. One verified morning at a time.", "बिना दबाव प्रगति—एक सत्यापित सुबह हर बार।", "بغیر دباؤ پیش رفت—ایک تصدیق شدہ صبح ایک وقت میں۔");
        put("Latest check-in", "नवीनतम चेक-इन", "تازہ ترین حاضری");
        put("Your first verified Fajr will appear here.", "आपकी पहली सत्यापित फ़ज्र यहाँ दिखेगी।", "آپ کی پہلی تصدیق شدہ فجر یہاں دکھے گی۔");
        put("Bed-to-wudu record", "बिस्तर से वुज़ू रिकॉर्ड", "بستر سے وضو ریکارڈ");
        put("CURRENT STREAK", "मौजूदा सिलसिला", "موجودہ سلسلہ");
        put("SUCCESSFUL", "सफल", "کامیاب");
        put("Scan the ArUco printed on your CyreNo acrylic tag", "अपने CyreNo एक्रिलिक टैग पर छपा ArUco स्कैन करें", "اپنے CyreNo ایکریلک ٹیگ پر چھپا ArUco اسکین کریں");
        put("Scan ArUco first", "पहले ArUco स्कैन करें", "پہلے ArUco اسکین کریں");
        put("Continue my morning", "अपनी सुबह जारी रखें", "اپنی صبح جاری رکھیں");
        put("Tap the same tag on the phone to pair NFC.", "NFC जोड़ने के लिए उसी टैग को फ़ोन पर टैप करें।", "NFC جوڑنے کے لیے اسی ٹیگ کو فون پر ٹیپ کریں۔");
        put("FAJR CHECK-IN COMPLETE", "फ़ज्र चेक-इन पूरा हुआ", "فجر حاضری مکمل");
        put("successful mornings", "सफल सुबहें", "کامیاب صبحیں");
        // Keys from here on repeat earlier ones, and HashMap.put replaces the old value, so these
        // later wordings are what t returns. For example, with Urdu selected, "Settings" yields
        // the line-65 text, not the line-20 text.
        put("Settings", "सेटिंग्स", "سیٹنگز");
        put("SETTINGS", "सेटिंग्स", "سیٹنگز");
        put("RECORDS", "रिकॉर्ड्स", "ریکارڈز");
        put("No alarm scheduled", "अभी कोई अलार्म सेट नहीं है", "ابھی کوئی الارم سیٹ نہیں ہے");
        put("Edit alarm", "अलार्म बदलें", "الارم بدلیں");
        put("+  Add alarm", "+  अलार्म लगाएँ", "+  الارم لگائیں");
        put("Not connected", "कनेक्ट नहीं है", "کنیکٹ نہیں ہے");
        put("Dark appearance", "डार्क मोड", "ڈارک موڈ");
        put("Choose ringtone", "रिंगटोन चुनें", "رنگ ٹون چنیں");
        put("Tag connected", "टैग कनेक्ट है", "ٹیگ کنیکٹ ہے");
        put("Configure tag", "टैग सेट करें", "ٹیگ سیٹ کریں");
        put("Replace / re-enroll tag", "टैग बदलें या दोबारा जोड़ें", "ٹیگ بدلیں یا دوبارہ جوڑیں");
        put("Done", "हो गया", "ہو گیا");
        put("Cancel", "कैंसल", "کینسل");
        put("Save alarm", "अलार्म सेव करें", "الارم سیو کریں");
        put("Choose alarm time", "अलार्म का टाइम चुनें", "الارم کا ٹائم چنیں");
        put("SET FAJR ALARM", "फ़ज्र अलार्म सेट करें", "فجر الارم سیٹ کریں");
        put("Your Fajr consistency", "आपका फ़ज्र रिकॉर्ड", "آپ کا فجر ریکارڈ");
        put("Latest check-in", "आख़िरी चेक-इन", "آخری چیک اِن");
        put("Progress without pressure. One verified morning at a time.", "आराम से आगे बढ़ें—हर सुबह एक नया क़दम।", "آرام سے آگے بڑھیں—ہر صبح ایک نیا قدم۔");
        put("CURRENT STREAK", "अभी की स्ट्रीक", "ابھی کی اسٹریک");
        put("FAJR CHECK-IN COMPLETE", "फ़ज्र चेक-इन पूरा हुआ", "فجر چیک اِن مکمل");
    }
    /**
     * Takes both translations together so one language table cannot gain a key without the other.
     */
    private static void put(String key, String hindi, String urdu) { HI.put(key, hindi); UR.put(key, urdu); }

    /**
     * Returns the English argument itself when the language is neither "hi" nor "ur" or when the
     * key has no entry.
     */
    static String t(Context context, String english) {
        String lang = Prefs.language(context);
        // Constant-first equals keeps a null language code from throwing; null simply falls
        // through to English.
        String mapped = "hi".equals(lang) ? HI.get(english) : ("ur".equals(lang) ? UR.get(english) : null);
        return mapped == null ? english : mapped;
    }

    /**
     * True only for the "ur" code; Hindi and any other value count as left-to-right.
     */
    static boolean rtl(Context context) { return "ur".equals(Prefs.language(context)); }

    /**
     * Inspects the text itself rather than the chosen language, returning false for null or empty
     * input.
     */
    static boolean urduScript(CharSequence value) {
        if (value == null) return false;
        for (int i = 0; i < value.length();) {
            int cp = Character.codePointAt(value, i);
            // The three ranges are the Unicode Arabic, Arabic Supplement and Arabic Extended-A
            // blocks; the first matching character ends the scan.
            if ((cp >= 0x0600 && cp <= 0x06FF) || (cp >= 0x0750 && cp <= 0x077F) || (cp >= 0x08A0 && cp <= 0x08FF)) return true;
            // Advances by code point, so a surrogate pair moves i by 2 and is never split into two
            // halves.
            i += Character.charCount(cp);
        }
        return false;
    }

    /**
     * Direction is set the same way whatever the language, so the context argument does not change
     * the result.
     */
    static void applyDirection(View view, Context context) {
        view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // First-strong direction lets each view's text choose its own direction, so an Urdu string
        // reads right to left while the surrounding layout stays left to right.
        view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
    }
}

package com.nortetec.app.extensions

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.MutableLiveData
import com.nortetec.app.errors.UNMError
import com.nortetec.app.helper.json.JsonAdapter
import com.nortetec.app.network.ApiResponse
import com.nortetec.app.result.UNMResult
import okhttp3.ResponseBody

/**
 * Extension untuk `MutableLiveData<T>` yang memungkinkan memperbarui isi
 * LiveData secara aman berdasarkan nilai sebelumnya.
 *
 * Fungsi ini memeriksa apakah nilai saat ini (`currentState`) **bukan null**,
 * lalu menerapkan fungsi `transform` untuk menghasilkan nilai baru.
 * Hasilnya akan disimpan kembali ke `LiveData`.
 *
 * ### Cara kerja:
 * 1. Mengambil nilai saat ini dari `LiveData`.
 * 2. Jika tidak null, jalankan fungsi [transform].
 * 3. Menyimpan hasilnya ke `LiveData` sebagai nilai baru.
 *
 * @param transform Fungsi yang menerima state lama (`currentState`) dan
 * mengembalikan state baru (`newState`).
 *
 * @param T Tipe data isi dari `LiveData`.
 */
internal inline fun <T> MutableLiveData<T>.update(transform: (currentState: T) -> T) {
    val currentState = value;
    value = when (currentState) {
        // When the current value is null, transform is never called and the value stays null, so
        // update has no effect until a value is set. Assigning value must happen on the main
        // thread.
        null -> null
        else -> transform(currentState)
    }
}

/**
 * Extension function untuk mengonversi [ResponseBody] error dari server
 * menjadi objek [ApiResponse] menggunakan [JsonAdapter].
 *
 * Biasanya digunakan untuk membaca response dari server saat terjadi error HTTP
 * (misalnya respons `400`, `401`, `500`) yang memiliki body dengan format [ApiResponse].
 *
 * @param jsonAdapter JSON adapter untuk mem-parsing string JSON.
 */
internal fun ResponseBody.errorBodyToApiResponse(jsonAdapter: JsonAdapter): ApiResponse<*>? {
    // Any failure while reading or parsing the body gives null instead of throwing. string()
    // consumes the body, so it cannot be read again afterwards.
    return runCatching {
        jsonAdapter.fromJson(string(), ApiResponse::class.java)
    }.getOrNull()
}

/**
 * Extension function untuk [UNMError] agar dapat dikonversi secara otomatis
 * menjadi [UNMResult.Failure].
 *
 * Biasanya digunakan untuk menangani alur error yang sudah dipetakan menjadi
 * [UNMError] di repository agar langsung bisa dikembalikan ke komponen atas (ViewModel/UseCase).
 *
 * @return Objek [UNMResult.Failure] yang membawa [UNMError] ini.
 */
fun UNMError.toUNMResultFailure(): UNMResult.Failure<UNMError> = UNMResult.failure(this)

/**
 * ini di buat sebagai extensions karena
 * Bix version code 33 ke atas [Bundle.getParcelable] kena deprecation
 *
 */
inline fun <reified T : Parcelable> Bundle.getParcelableCompat(key: String): T? = when {
    // TIRAMISU is API 33. From there the typed overload is used; older versions fall back to the
    // deprecated untyped call.
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> getParcelable(key, T::class.java)
    else -> @Suppress("DEPRECATION") getParcelable<T>(key)
}


/**
 * Uses the same API 33 split as getParcelableCompat, applied to Intent extras.
 */
inline fun <reified T : Parcelable> Intent.getParcelableExtraCompat(key: String): T? = when {
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> getParcelableExtra(key, T::class.java)
    else -> @Suppress("DEPRECATION") getParcelableExtra<T>(key)
}

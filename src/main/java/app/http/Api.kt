package app.http

// Retrofit's call types under the names the network info screen uses.

typealias ApiCall<T> = retrofit2.Call<T>

typealias ApiCallback<T> = retrofit2.Callback<T>

typealias ApiResponse<T> = retrofit2.Response<T>

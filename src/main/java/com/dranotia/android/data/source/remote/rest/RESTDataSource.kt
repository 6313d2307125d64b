/*
 * Posts an enrolment request for a token to the environment's REST base URL and maps the reply
 * into BaseResponse. The service returns the raw ResponseBody so the JSON can be inspected before
 * binding: an object with a details key becomes an Error, and any other object is bound to Client
 * with the same Gson that has HTML escaping off.
 */
package com.dranotia.android.data.source.remote.rest

import com.dranotia.android.Client
import com.dranotia.android.data.model.request.EnrollmentRequest
import com.dranotia.android.data.model.response.BaseResponse
import com.dranotia.android.domain.usecase.service.gsonDisabledHtmlEscapingInstance
import com.dranotia.android.utils.constant.Environment
import com.dranotia.android.utils.constant.restURL
import com.google.gson.JsonParser
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The environment's REST API. Enrolment answers {"name","org_id","secret",...}, or {"details":...}
 * when the token is refused.
 */
internal class RESTDataSource(environment: Environment) {

    interface ApiService {
        @POST("api/v1/mobile/verify/{token}")
        suspend fun enroll(@Path("token") token: String, @Body request: EnrollmentRequest): Response<ResponseBody>
    }

    private val gson = gsonDisabledHtmlEscapingInstance()

    private val apiService: ApiService = Retrofit.Builder()
        .baseUrl(environment.restURL() + "/")
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
        .create(ApiService::class.java)

    /**
     * Success with the client, Error with the refusal's details (or the failure), Empty for an
     * empty body.
     */
    suspend fun enroll(token: String, request: EnrollmentRequest): BaseResponse<Client> {
        return try {
            val response = apiService.enroll(token, request)
            // A non-2xx reply gives an Error naming the code, for example 401 becomes "Request
            // failed with HTTP 401", and the body is not read.
            if (!response.isSuccessful) return BaseResponse.Error("Request failed with HTTP ${response.code()}")
            val body = response.body()?.string()
            if (body.isNullOrBlank()) return BaseResponse.Empty
            val json = JsonParser.parseString(body).asJsonObject
            if (json.has("details")) BaseResponse.Error(json.get("details").asString)
            else BaseResponse.Success(gson.fromJson(json, Client::class.java))
        } catch (e: Exception) {
            // Network failures, malformed JSON and a body that is not a JSON object all end here
            // as an Error with the exception message.
            BaseResponse.Error(e.message)
        }
    }
}

package com.bravivio.androidsdk.networking;

import android.net.Uri;
import android.util.Pair;

import cz.msebera.android.httpclient.client.methods.HttpGet;

import java.util.ArrayList;
import java.util.List;

public class GetRequestBuilder {
  final String endpoint;
  final List<Pair<String, String>> params;

  public GetRequestBuilder(String endpoint) {
    this.endpoint = endpoint;
    params = new ArrayList<>();
  }

  public GetRequestBuilder(String endpoint, List<Pair<String, String>> initParams) {
    this.endpoint = endpoint;
    // The given list is used as is, so addParam also adds to the caller's list.
    params = initParams;
  }

  public void addParam(String name, String value) {
    params.add(new Pair<String, String>(name, value));
  }

  public HttpGet build() {
    StringBuilder builder = new StringBuilder();

    builder.append(endpoint);
    // Names are appended as they are and values URL-encoded. For example, endpoint "e" with
    // (a,1),(b,"2 3") gives "e/?a=1&b=2%203"; with no params the result is just "e".
    if(!params.isEmpty()) {
      builder.append("/?");
      for(int i = 0; i < params.size(); i++) {
        Pair<String, String> param = params.get(i);
        builder.append(param.first);
        builder.append("=");
        builder.append(Uri.encode(param.second));
        if( i < (params.size() - 1)) {
          builder.append("&");
        }
      }
    }

    return new HttpGet(builder.toString());
  }
}

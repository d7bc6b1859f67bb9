/* Stand-in for xUtils 2's RequestParams: body parameters, sent form-encoded (name=value&...). */
package com.lidroid.xutils.http;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Holds form body text only, while xUtils's also takes headers, query parameters and files.
 */
public class RequestParams {
    private final StringBuilder body = new StringBuilder();

    public void addBodyParameter(String name, String value) {
        if (body.length() > 0) {
            body.append('&');
        }
        body.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    public String getBody() {
        return body.toString();
    }
}

/*
 * Pairs an HTTP method with a path pattern whose String.format specifiers are filled from the
 * caller's parameters.
 */
package com.renriza.mobilesdk;

class EndpointTemplate {
    enum HttpMethod { GET, POST, PUT, DELETE }

    private EndpointTemplate.HttpMethod method;
    private String pathTemplate;

    EndpointTemplate(EndpointTemplate.HttpMethod method, String pathTemplate) {
        this.method = method;
        this.pathTemplate = pathTemplate;
    }

    EndpointTemplate.HttpMethod getMethod() {
        return method;
    }

    String formatPath(String ... params) {
        String result = pathTemplate;

        // A null array returns the raw pattern without formatting it.
        if(params != null) {
            result = String.format(result, params);
        }

        return result;
    }
}

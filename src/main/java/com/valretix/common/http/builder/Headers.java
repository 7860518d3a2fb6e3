package com.valretix.common.http.builder;

import java.util.ArrayList;
import java.util.List;

/**
 * Request headers in the order they were added; a name may occur more than once.
 * Built with {@link Headers.Builder}.
 */
public final class Headers {

    private final List<String> mNames;
    private final List<String> mValues;

    private Headers(Builder builder) {
        mNames = new ArrayList<>(builder.mNames);
        mValues = new ArrayList<>(builder.mValues);
    }

    public int size() {
        return mNames.size();
    }

    public String name(int index) {
        return mNames.get(index);
    }

    public String value(int index) {
        return mValues.get(index);
    }

    public static final class Builder {

        private final List<String> mNames = new ArrayList<>();
        private final List<String> mValues = new ArrayList<>();

        public Builder addHeader(String name, String value) {
            mNames.add(name);
            mValues.add(value);
            return this;
        }

        public Headers build() {
            return new Headers(this);
        }
    }
}

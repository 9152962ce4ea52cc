/*
 * A map from string keys to AssessmentData that goes into a Parcel by writing the whole map as one
 * Serializable object. CREATOR reads it back through the private constructor, which copies the
 * entries into a new map. AssessmentFactory builds the keys as book code followed by nav point id.
 */
package edu.solnorex.constellation.models;

import android.os.Parcel;
import android.os.Parcelable;

import edu.solnorex.constellation.contracts.diagnostics.AssessmentData;

import java.io.Serializable;
import java.util.HashMap;

public class AssessmentDataCache extends HashMap<String, AssessmentData> implements Serializable, Parcelable {
    private static final long serialVersionUID = 8378325332046098069L;

    public AssessmentDataCache() { }

    private AssessmentDataCache(Parcel source) {
        // The cast expects the Parcel to have been filled by writeToParcel; the entries are copied
        // rather than the deserialized map being used directly.
        this.putAll((AssessmentDataCache)source.readSerializable());
    }

    @Override
    public int describeContents() {
        // Returns 0 because the map is written only as serialized bytes and holds no file
        // descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this);
    }

    public static final Parcelable.Creator<AssessmentDataCache> CREATOR = new Parcelable.Creator<AssessmentDataCache>() {
        @Override
        public AssessmentDataCache createFromParcel(Parcel source) {
            return new AssessmentDataCache(source);
        }

        @Override
        public AssessmentDataCache[] newArray(int size) {
            return new AssessmentDataCache[size];
        }
    };
}

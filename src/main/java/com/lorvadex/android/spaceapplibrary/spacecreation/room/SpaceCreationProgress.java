package com.lorvadex.android.spaceapplibrary.spacecreation.room;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import com.lorvadex.android.spaceapplibrary.R;

/**
 * The progress of one space creation, as SpaceCreationService shows it: the space (-100 until it
 * is known), the progress from 0 to 100, the state (1 once loading is complete) and the outcome
 * (status and error code).
 */
@Entity
public class SpaceCreationProgress {
    /** The state once loading is complete. */
    public static final int STATE_LOADING_COMPLETE = 1;

    /** What the creation is at; each has the title of the progress notification. */
    public enum Status {
        CREATING(R.string.space_creation_status_creating),
        COMPLETED(R.string.space_creation_status_completed),
        FAILED(R.string.space_creation_status_failed);

        private final int textResId;

        Status(int textResId) {
            this.textResId = textResId;
        }

        public int getTextResId() {
            return textResId;
        }
    }

    @PrimaryKey(autoGenerate = true)
    public long id;
    public int spaceSerial;
    public int spaceId = -100;
    public Integer state;
    public int progress;
    public long downloadId;
    public String invitation;
    public boolean userCancelled;
    public int errorCode;
    public int statusCode;
    public boolean spaceSwitched;
    public Boolean appControlled;
    public Boolean hidden;
    public Boolean encrypted;
    public String spaceName;
    public String policyUrl;
    public Integer policyType;
    public byte[] icon;

    public long getId() {
        return id;
    }

    public int getSpaceId() {
        return spaceId;
    }

    public int getProgress() {
        return progress;
    }

    public Integer getState() {
        return state;
    }

    public boolean isCancelled() {
        return userCancelled;
    }

    public Status getStatus() {
        return Status.values()[statusCode];
    }

    public boolean isComplete() {
        return getStatus() == Status.COMPLETED;
    }

    public boolean isFailed() {
        return getStatus() == Status.FAILED;
    }
}

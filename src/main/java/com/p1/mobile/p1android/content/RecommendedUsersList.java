package com.p1.mobile.p1android.content;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class RecommendedUsersList extends Content {
	public static final String TAG= RecommendedUsersList.class.getSimpleName();

    public static final int PAGINATION_UNKNOWN= 0;
    public static final String TYPE= "recommended list";

    private static final int sPaginationLimit= 20;

    private List<String> mUserIdList= new ArrayList<String>();
    private int mPaginationTotal= PAGINATION_UNKNOWN, mPaginationNextOffset= 0;

    protected RecommendedUsersList() {
        super("0");
    	mIOSession= new RecommendedUsersIOSession();
    	Log.d(TAG, RecommendedUsersList.TAG+" created");
	}

	@Override
	public RecommendedUsersIOSession getIOSession() {
		return ((RecommendedUsersIOSession)super.getIOSession());
	}

	public class RecommendedUsersIOSession extends ContentIOSession {
		public RecommendedUsersIOSession() {
			super();
		}

		@Override
		public String getType() {
    		return TYPE;
    	}

		/**
		 * Returns the live list rather than a copy, so changes made by callers show here.
		 */
		public List<String> getUserIdList(){
			return mUserIdList;
        }

		/**
		 * Each added user also moves the next offset forward by one.
		 */
		public void addUser(String userId) {
			mUserIdList.add(userId);
			mPaginationNextOffset++;
		}

		public int getPaginationTotal() {
	        return mPaginationTotal;
	    }

		public void setPaginationTotal(int paginationTotal) {
			mPaginationTotal= paginationTotal;
		}

		public int getPaginationNextOffset() {
	        return mPaginationNextOffset;
	    }

		public void incrementOffset() {
			mPaginationNextOffset++;
		}

		public int getPaginationLimit() {
        return sPaginationLimit;
    }

		/**
		 * True while the offset is below the total, so total 20 with offset 20 gives false. The
		 * first page is always allowed, so with the total left at PAGINATION_UNKNOWN this is true
		 * only until the first user is added.
		 */
		public boolean hasMore() {
	        return mPaginationNextOffset < mPaginationTotal || mPaginationNextOffset == 0;
		}
    }
}

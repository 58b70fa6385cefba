package com.quatatra.model;

import java.util.ArrayList;
import java.util.List;

/** A tutor's bookable day (viable_time, yyyy-MM-dd) with its time slots (filled by JSONParser). */
public class TutorSchedule {

	private String id;
	private String masterid;
	private String viable_time;
	private List<TimeDetail> timedetil = new ArrayList<TimeDetail>();

	public void setId(String id) {
		this.id = id;
	}

	public void setMasterid(String masterid) {
		this.masterid = masterid;
	}

	public String getViable_time() {
		return viable_time;
	}

	public void setViable_time(String viable_time) {
		this.viable_time = viable_time;
	}

	public List<TimeDetail> getTimedetil() {
		return timedetil;
	}

	/** One slot: time_fragment is the slot id ("1".."18"), type its booking state. */
	public static class TimeDetail {

		private String estpid;
		private String id;
		private String time;
		private String time_fragment;
		private int type;

		public void setEstpid(String estpid) {
			this.estpid = estpid;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setTime(String time) {
			this.time = time;
		}

		public String getTime_fragment() {
			return time_fragment;
		}

		public void setTime_fragment(String time_fragment) {
			this.time_fragment = time_fragment;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}
	}
}

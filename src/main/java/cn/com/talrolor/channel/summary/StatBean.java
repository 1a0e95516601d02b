/*
 * Holds the six daily counters of one spId and pa_id pair: submit and arrive totals, successes and
 * failures. StatSpAlarmNumJob fills them field by field from Redis hash entries.
 */
package cn.com.talrolor.channel.summary;

public class StatBean {

	/**
	 * Counters default to 0, so any type missing from the hash reads as 0.
	 */
	private long submit_total;

	private long submit_succ;

	private long submit_fail;

	private long arrive_total;

	private long arrive_succ;

	private long arrive_fail;

	public long getSubmit_total() {
		return submit_total;
	}

	public void setSubmit_total(long submit_total) {
		this.submit_total = submit_total;
	}

	public long getSubmit_succ() {
		return submit_succ;
	}

	public void setSubmit_succ(long submit_succ) {
		this.submit_succ = submit_succ;
	}

	public long getSubmit_fail() {
		return submit_fail;
	}

	public void setSubmit_fail(long submit_fail) {
		this.submit_fail = submit_fail;
	}

	public long getArrive_total() {
		return arrive_total;
	}

	public void setArrive_total(long arrive_total) {
		this.arrive_total = arrive_total;
	}

	public long getArrive_succ() {
		return arrive_succ;
	}

	public void setArrive_succ(long arrive_succ) {
		this.arrive_succ = arrive_succ;
	}

	public long getArrive_fail() {
		return arrive_fail;
	}

	public void setArrive_fail(long arrive_fail) {
		this.arrive_fail = arrive_fail;
	}

}

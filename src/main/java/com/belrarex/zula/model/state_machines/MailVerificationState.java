/*
 * Names the states mail verification can be in, starting from Unknown.
 */
package com.belrarex.zula.model.state_machines;

public enum MailVerificationState {
  Unknown,
  TabulaRasa,
  Pending,
  Verified
}

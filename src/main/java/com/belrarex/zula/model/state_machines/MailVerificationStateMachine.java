package com.belrarex.zula.model.state_machines;

/**
 * Singleton state machine to manage the states of mail verification
 */
public class MailVerificationStateMachine {

  /* static data */
  private static MailVerificationStateMachine self;

  /* instance data */
  private MailVerificationState state;

  /* static init */
  static {
    // Created eagerly when the class loads, so getInstance never returns null.
    self = new MailVerificationStateMachine();
  }

  /* c'tor */
  private MailVerificationStateMachine() {
    this.state = MailVerificationState.Unknown;
  }

  /* static methods */
  public static MailVerificationStateMachine getInstance() {
    return self;
  }

  /**
   * Transitions ignore the current state, so even Verified moves back to Pending.
   */
  public void onSentMail() {
    this.state = MailVerificationState.Pending;
  }

  public void onMailVerified() {
    this.state = MailVerificationState.Verified;
  }
}

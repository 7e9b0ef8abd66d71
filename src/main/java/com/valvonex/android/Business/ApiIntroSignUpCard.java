package com.valvonex.android.Business;

/**
 * Adds nothing to ApiIntroCard; gives the sign-up card lists their own element type.
 */
public class ApiIntroSignUpCard extends ApiIntroCard {
}

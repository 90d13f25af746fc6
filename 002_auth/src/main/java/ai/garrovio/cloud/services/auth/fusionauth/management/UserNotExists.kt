/*
 * Runtime exception whose message reports that no user exists with the given email.
 */
package ai.garrovio.cloud.services.auth.fusionauth.management

class UserNotExists(email: String) : RuntimeException("User(email=$email) not exists")

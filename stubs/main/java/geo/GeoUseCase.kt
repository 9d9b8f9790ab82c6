// Stand-in for the Pritenix analytics SDK's geolocation lookup (its partial copy's GetConfigUseCase calls it when the
// configuration gives an ip_api endpoint, and lacks the class): the copy shows nothing of that service's answer, so
// the stand-in takes the call and adds no location.
package geo

class GeoUseCase {
    suspend operator fun invoke(url: String) {}
}

// Stand-ins for Unity LevelPlay mediation's init types (not served): serves no ads.
package com.unity3d.mediation

class LevelPlayInitRequest

interface LevelPlayInitListener
